/*
 * Stand-in for Grafika's EglCore (outside code that no registry serves), written from this
 * project's callers: an EGL14 display, config and context that WindowSurface draws through.
 */
package com.android.grafika.gles;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;

public final class EglCore {

  // The config can back an encoder's input surface.
  public static final int FLAG_RECORDABLE = 0x01;
  // A GLES 3 context is asked for first, then GLES 2.
  public static final int FLAG_TRY_GLES3 = 0x02;

  private static final int EGL_RECORDABLE_ANDROID = 0x3142;
  private static final int EGL_OPENGL_ES3_BIT_KHR = 0x40;

  final EGLDisplay mDisplay;
  EGLConfig mConfig;
  EGLContext mContext = EGL14.EGL_NO_CONTEXT;

  /**
   * Unlike Grafika's EglCore, this stub does not check whether eglGetDisplay gave EGL_NO_DISPLAY.
   */
  public EglCore(EGLContext sharedContext, int flags) {
    mDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
    int[] version = new int[2];
    if (!EGL14.eglInitialize(mDisplay, version, 0, version, 1)) {
      throw new RuntimeException("unable to initialize EGL14");
    }
    for (int gles = (flags & FLAG_TRY_GLES3) != 0 ? 3 : 2; gles >= 2 && mContext == EGL14.EGL_NO_CONTEXT; gles--) {
      int[] attributes = {
        EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8, EGL14.EGL_ALPHA_SIZE, 8,
        EGL14.EGL_RENDERABLE_TYPE, gles == 3 ? EGL_OPENGL_ES3_BIT_KHR : EGL14.EGL_OPENGL_ES2_BIT,
        (flags & FLAG_RECORDABLE) != 0 ? EGL_RECORDABLE_ANDROID : EGL14.EGL_NONE, 1,
        EGL14.EGL_NONE
      };
      EGLConfig[] configs = new EGLConfig[1];
      int[] count = new int[1];
      if (EGL14.eglChooseConfig(mDisplay, attributes, 0, configs, 0, 1, count, 0) && count[0] > 0) {
        mConfig = configs[0];
        mContext = EGL14.eglCreateContext(mDisplay, mConfig,
            sharedContext == null ? EGL14.EGL_NO_CONTEXT : sharedContext,
            new int[] {EGL14.EGL_CONTEXT_CLIENT_VERSION, gles, EGL14.EGL_NONE}, 0);
      }
    }
    if (mContext == EGL14.EGL_NO_CONTEXT) {
      throw new RuntimeException("unable to create an EGL context");
    }
  }

  /**
   * Unlike Grafika's, this release neither checks nor clears mDisplay and mContext, so a second
   * call repeats every EGL call.
   */
  public void release() {
    EGL14.eglMakeCurrent(mDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
    EGL14.eglDestroyContext(mDisplay, mContext);
    EGL14.eglReleaseThread();
    EGL14.eglTerminate(mDisplay);
  }
}
