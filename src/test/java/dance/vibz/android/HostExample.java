package dance.vibz.android;

import android.graphics.Bitmap;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: React Native's host under Robolectric, given an overlay file
 * (mvn -B test -Dtest=HostExample -Doverlay=/path/to/dance.mp4). It makes the calls a JS app
 * makes, in its order, and prints each callback and what the Activity was asked for.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

  @Test
  public void run() throws Exception {
    String overlay = System.getProperty("overlay", "");
    Host host = new Host(overlay, Integer.getInteger("overlayMs", 3000));
    host.module.initialize(1, host.callback("ready"));
    host.showView();
    host.module.loadOverlay(1, overlay, host.callback("overlay loaded"));
    host.settle();
    // A JS app waits for the overlay before it starts.
    if (host.calls.contains("overlay loaded")) {
      play(host, overlay);
    }
    host.destroy();

    Bitmap pixels = Orientation.bitmapFromBuffer(0, 0, Host.WIDTH, Host.HEIGHT,
        ByteBuffer.allocateDirect(Host.WIDTH * Host.HEIGHT * 4).order(ByteOrder.nativeOrder()));
    System.out.println("GL pixels as a bitmap: " + pixels.getWidth() + "x" + pixels.getHeight());
    host.orientation.lockPortrait();
    host.orientation.lockLandscape();
    System.out.println("the Activity was asked for: " + host.activity.asked);
  }

  private static void play(Host host, String overlay) throws Exception {
    host.module.startWithoutRecording(1, host.callback("preview finished"));
    host.frames(3);
    host.module.stop(1);
    host.settle();

    host.module.loadOverlay(1, overlay, host.callback("overlay loaded"));
    host.settle();
    host.module.onRenderingFinished(1, args -> {
      host.callback("exported").invoke(args);
      for (Object path : args) {
        System.out.println("  " + path + ": " + new File((String) path).length() + " bytes");
      }
    });
    host.module.startRecording(1, true, host.callback("recording finished"));
    host.frames(3);
    host.module.switchCamera(1);
    host.tilt(9.8f, 0f, 0f);
    host.view.setGreenScreenTransform(0.1f, 0.2f, 0.8f);
    host.frames(3);
    host.module.stop(1);
    host.settle();
    host.module.restart(1);

    host.module.loadOverlay(1, overlay, host.callback("overlay loaded"));
    host.settle();
    host.module.startRecording(1, true, host.callback("recording finished"));
    host.frames(3);
    host.module.cancel(1);
    host.settle();
  }
}
