/*
 * Stand-in for Grafika's WindowSurface (outside code that no registry serves), written from this
 * project's callers: an EGL window surface on an Android Surface, drawn through an EglCore.
 */
package com.android.grafika.gles;

import android.opengl.EGL14;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.view.Surface;

public class WindowSurface {

  private final EglCore mEglCore;
  private final boolean mReleaseSurface;
  private Surface mSurface;
  private EGLSurface mEGLSurface;

  // With releaseSurface, release() releases the Surface too.
  public WindowSurface(EglCore eglCore, Surface surface, boolean releaseSurface) {
    mEglCore = eglCore;
    mSurface = surface;
    mReleaseSurface = releaseSurface;
    mEGLSurface = EGL14.eglCreateWindowSurface(eglCore.mDisplay, eglCore.mConfig, surface,
        new int[] {EGL14.EGL_NONE}, 0);
  }

  // True until release().
  public boolean isInitialized() {
    return mEGLSurface != null;
  }

  public void makeCurrent() {
    EGL14.eglMakeCurrent(mEglCore.mDisplay, mEGLSurface, mEGLSurface, mEglCore.mContext);
  }

  public boolean swapBuffers() {
    return EGL14.eglSwapBuffers(mEglCore.mDisplay, mEGLSurface);
  }

  // Stamps the next swapped frame, in nanoseconds; an encoder reads it as the frame's time.
  public void setPresentationTime(long nsecs) {
    EGLExt.eglPresentationTimeANDROID(mEglCore.mDisplay, mEGLSurface, nsecs);
  }

  public int getWidth() {
    return query(EGL14.EGL_WIDTH);
  }

  public int getHeight() {
    return query(EGL14.EGL_HEIGHT);
  }

  private int query(int what) {
    int[] value = new int[1];
    EGL14.eglQuerySurface(mEglCore.mDisplay, mEGLSurface, what, value, 0);
    return value[0];
  }

  public void release() {
    EGL14.eglDestroySurface(mEglCore.mDisplay, mEGLSurface);
    mEGLSurface = null;
    if (mReleaseSurface && mSurface != null) {
      mSurface.release();
    }
    mSurface = null;
  }
}
