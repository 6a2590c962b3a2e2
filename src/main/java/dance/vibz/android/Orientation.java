/*
 * A React Native module named "OrientationManager" lets script code lock the current activity to
 * portrait or landscape, and offers static helpers that turn GL RGBA pixels into Android bitmap
 * order. Each lock method first requests the wanted orientation, then pins it with LOCKED only
 * when the screen already matches. All three pixel helpers share one per-pixel step: bytes 0 and 2
 * of each int swap, and rows are written bottom-to-top because glReadPixels starts at the
 * lower-left corner. Two helpers read from the current GL context, so they must run where one is
 * bound; convertBuffer only converts an array the caller has filled.
 */
package dance.vibz.android;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLException;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;

import javax.microedition.khronos.opengles.GL10;

public class Orientation extends ReactContextBaseJavaModule {

  private static ReactApplicationContext reactContext;

  public enum OrientationType {
    PORTRAIT,
    LANDSCAPE_LEFT,
    LANDSCAPE_RIGHT,
  }

  Orientation(ReactApplicationContext context) {
    super(context);
    reactContext = context;
  }

  @ReactMethod
  public void lockPortrait () {
    Activity activity = getReactApplicationContext().getCurrentActivity();
    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    // LOCKED holds whatever rotation is current, and it would replace the portrait request before a
    // landscape screen turns, so it is asked for only where the screen is portrait already.
    if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
      activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
    }
  }

  @ReactMethod
  public void lockLandscape () {
    Activity activity = getReactApplicationContext().getCurrentActivity();
    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    // Same order as lockPortrait: LOCKED is asked for only once the screen is already landscape.
    if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
      activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
    }
  }

  // Reads the GL pixels, flips them vertically and swaps the red and blue channels.
  static Bitmap createBitmapFromGLSurface(int x, int y, int w, int h, GL10 gl)
    throws OutOfMemoryError {

    int bitmapBuffer[] = new int[w * h];
    int bitmapSource[] = new int[w * h];
    IntBuffer intBuffer = IntBuffer.wrap(bitmapBuffer);
    intBuffer.position(0);

    try {
      gl.glReadPixels(x, y, w, h, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, intBuffer);
      int offset = 0;
      for (int i = 0; i < h; i++) {
        for (int j = 0; j < w; j++) {
          int pixel = bitmapBuffer[offset + j];
          // Example: pixel 0x11223344 gives blue 0x22, red 0x00440000, and kept bits 0x11003300,
          // so the result is 0x11443322, with bytes 0 and 2 exchanged.
          int blue = (pixel >> 16) & 0xff;
          int red = (pixel << 16) & 0x00ff0000;
          int pixel_bck = (pixel & 0xff00ff00) | red | blue;
          // Row i lands at row h-i-1, so with h=4 source row 0 becomes bitmap row 3.
          bitmapSource[(h - i - 1) * w + j] = pixel_bck;
        }
        offset = offset + w;
      }
    } catch (GLException e) {
      // Callers get null instead of a bitmap when the read fails.
      return null;
    }

    return Bitmap.createBitmap(bitmapSource, w, h, Bitmap.Config.ARGB_8888);
  }

  // Flips the buffer vertically and swaps the red and blue channels.
  static IntBuffer convertBuffer(int w, int h, IntBuffer originalBuffer) {
    // array() needs an array-backed buffer, and it is indexed from element 0 whatever the buffer's
    // position, so it must hold at least w*h ints.
    int[] b = originalBuffer.array();
    int[] bt = new int[w * h];
    IntBuffer pixelBuffer = IntBuffer.wrap(bt);
    for(int i = 0; i < h; i++) {
      for(int j = 0; j < w; j++) {
        int pix = b[i * w + j];
        int pb = (pix >> 16) & 0xff;
        int pr = (pix << 16) & 0x00ff0000;
        int pix1=(pix & 0xff00ff00) | pr | pb;
        bt[(h - i - 1) * w + j] = pix1;
      }
    }
    return pixelBuffer;
  }

  // Reads the GL pixels into the given buffer, flips them vertically and swaps the red and blue channels.
  static Bitmap bitmapFromBuffer(int x, int y, int w, int h, ByteBuffer inputBuffer)
    throws OutOfMemoryError {

    int bitmapSource[] = new int[w * h];

    // Rewinds so the read fills the buffer from its start; it needs room for at least w*h*4 bytes.
    inputBuffer.position(0);
    try
    {
      GLES20.glReadPixels(x, y, w, h, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, inputBuffer);
      IntBuffer intView = inputBuffer.asIntBuffer();
      // The array may be longer than w*h, but only the first w*h ints are read below.
      int[] pixels = new int[intView.remaining()];
      intView.get(pixels);

      int offset = 0;
      for (int i = 0; i < h; i++) {
        for (int j = 0; j < w; j++) {
          int pixel = pixels[offset + j];
          int blue = (pixel >> 16) & 0xff;
          int red = (pixel << 16) & 0x00ff0000;
          int pixel_bck = (pixel & 0xff00ff00) | red | blue;
          bitmapSource[(h - i - 1) * w + j] = pixel_bck;
        }
        offset = offset + w;
      }
    } catch (GLException e) {
      return null;
    }

    return Bitmap.createBitmap(bitmapSource, w, h, Bitmap.Config.ARGB_8888);
  }

  @Override
  public String getName() {
    // Script code reaches this module under this name.
    return "OrientationManager";
  }

}
