/*
 * Checks the Orientation module against a Host: the two locks are judged by the orientations the
 * RecordingActivity was asked for, and the GL-pixel helpers by turning bottom-up RGBA reads into a
 * top-down Bitmap.
 */
package dance.vibz.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;

import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.Arrays;
import java.util.Collections;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class OrientationTest {

  // GL reads RGBA bytes; as a little-endian int a pixel is 0xAABBGGRR.
  private static final int GL_RED = 0xff0000ff;
  /**
   * Blue in that order: alpha ff, blue ff, green 00, red 00.
   */
  private static final int GL_BLUE = 0xffff0000;

  /**
   * Robolectric starts this test in a landscape configuration, so a single portrait request is
   * expected.
   */
  @Test
  @Config(qualifiers = "land")
  public void lockPortraitTurnsALandscapeScreen() throws Exception {
    Host host = new Host("", 0);
    host.orientation.lockPortrait();
    assertEquals(Collections.singletonList(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT), host.activity.asked);
  }

  @Test
  public void lockLandscapeTurnsAPortraitScreen() throws Exception {
    Host host = new Host("", 0);
    host.orientation.lockLandscape();
    assertEquals(Collections.singletonList(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE), host.activity.asked);
  }

  /**
   * Under the default portrait configuration the screen is already portrait, so the portrait
   * request is followed by a LOCKED one.
   */
  @Test
  public void aScreenAlreadyTurnedIsLockedThere() throws Exception {
    Host host = new Host("", 0);
    host.orientation.lockPortrait();
    assertEquals(Arrays.asList(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, ActivityInfo.SCREEN_ORIENTATION_LOCKED),
        host.activity.asked);
  }

  /**
   * The proxy answers glReadPixels by filling its seventh argument, the pixel buffer, bottom row
   * first.
   */
  @Test
  public void glPixelsBecomeABitmapWithRowsFlippedAndRedBlueSwapped() {
    // One column, two rows: GL's first row is the bottom one.
    GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class},
        (proxy, method, args) -> ((IntBuffer) args[6]).put(new int[] {GL_RED, GL_BLUE}));
    assertTopBlueBottomRed(Orientation.createBitmapFromGLSurface(0, 0, 1, 2, gl));

    ByteBuffer read = ByteBuffer.allocateDirect(8).order(ByteOrder.LITTLE_ENDIAN);
    // Written through the int view, the little-endian bytes are the RGBA that GL would give, and
    // the byte buffer's position stays 0.
    read.asIntBuffer().put(new int[] {GL_RED, GL_BLUE});
    assertTopBlueBottomRed(Orientation.bitmapFromBuffer(0, 0, 1, 2, read));
  }

  private static void assertTopBlueBottomRed(Bitmap bitmap) {
    assertEquals(Color.BLUE, bitmap.getPixel(0, 0));
    assertEquals(Color.RED, bitmap.getPixel(0, 1));
  }

  @Test
  public void convertBufferFlipsRowsAndSwapsRedAndBlue() {
    // Rows {0x80112233, 0x00aabbcc} and {0x7f010203, 0xffddeeff} swap places, and in each pixel
    // the lowest and third bytes trade: 0x7f010203 becomes 0x7f030201, with alpha and green kept.
    int[] gl = {0x80112233, 0x00aabbcc, 0x7f010203, 0xffddeeff};
    int[] flipped = Orientation.convertBuffer(2, 2, IntBuffer.wrap(gl)).array();
    assertArrayEquals(new int[] {0x7f030201, 0xffffeedd, 0x80332211, 0x00ccbbaa}, flipped);
  }
}
