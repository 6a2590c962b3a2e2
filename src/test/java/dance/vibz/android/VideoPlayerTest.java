/*
 * Drives the player view through Host as a JS app would and checks what it leaves behind:
 * callbacks in host.calls, EGL swap counts, camera state, files and private player fields read by
 * reflection. Each test gets a fresh temporary overlay file and a Host that registers it as media
 * playing OVERLAY_MS; tearDown destroys the view only where a test showed one, since host.view is
 * set by showView.
 */
package dance.vibz.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.os.Looper;

import com.facebook.react.bridge.Callback;

import dance.vibz.android.Orientation.OrientationType;
import dance.vibz.android.WCDRenderer.WCDVideoPlayer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.SensorEventBuilder;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerTest {

  private static final int OVERLAY_MS = 500;

  private String overlay;
  private Host host;

  @Before
  public void setUp() throws Exception {
    File file = File.createTempFile("dance", ".mp4");
    file.deleteOnExit();
    // A 16-byte box whose type 'ftyp' sits at offset 4, which is what Host checks before
    // registering the file as playable media; the Host is built after this write because that
    // check reads the file.
    Files.write(file.toPath(), "\0\0\0\u0010ftypmp42\0\0\0\0".getBytes(StandardCharsets.ISO_8859_1));
    overlay = file.getPath();
    host = new Host(overlay, OVERLAY_MS);
  }

  @After
  public void tearDown() throws Exception {
    if (host.view != null) {
      host.destroy();
    }
  }

  private void showWithOverlay() throws Exception {
    host.showView();
    host.module.loadOverlay(1, overlay, host.callback("overlay"));
    host.settle();
  }

  private List<String> callNames() {
    // Keeps only each call's name, so "exported /a.mp4 /b.jpg" becomes "exported" and file paths
    // that change per run don't enter the comparison.
    return host.calls.stream().map(call -> call.split(" ")[0]).collect(Collectors.toList());
  }

  private Object player(String field) throws Exception {
    return Host.field(host.player(), field);
  }

  private Camera camera() throws Exception {
    // The player's camera surface holds the opened Camera.
    return (Camera) Host.field(player("mCameraSurface"), "mCamera");
  }

  /**
   * The file Host registered as the encoder's output for the export to read back.
   */
  private File workingFile() {
    return new File(host.activity.getFilesDir(), "vibz_tmp.mp4");
  }

  @Test
  public void showsThePlayerAndReleasesItOnDestroy() throws Exception {
    host.showView();
    WCDVideoPlayer player = host.player();
    Camera camera = camera();
    host.frames(3);

    assertTrue(player.isAlive());
    // With no switch the front camera is the one opened, and three frames with no recording give
    // one swap each.
    assertEquals(Host.FRONT, ShadowCamera.getLastOpenedCameraId());
    assertTrue(shadowOf(camera).isPreviewing());
    assertEquals(3, Host.SizedEGL14.swaps.get());

    host.destroy();
    assertTrue(shadowOf(camera).isReleased());
    // After destroy a further vsync must draw nothing, so the count stays at 3.
    host.frames(1);
    assertEquals(3, Host.SizedEGL14.swaps.get());
  }

  @Test
  public void aSurfaceMadeAgainIsDrawnOncePerFrame() throws Exception {
    host.showView();
    host.destroySurface();
    // Making the surface again on the same view must leave one draw per frame: two frames, two
    // swaps.
    host.showView(host.view);
    host.frames(2);
    assertEquals(2, Host.SizedEGL14.swaps.get());
  }

  @Test
  public void withoutAFrontCameraThePlayerStillShows() throws Exception {
    Camera.CameraInfo back = new Camera.CameraInfo();
    back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
    // Registering camera FRONT as back-facing leaves the device without a front camera; the view
    // must still report ready and draw.
    ShadowCamera.addCameraInfo(Host.FRONT, back);
    host.module.initialize(1, host.callback("ready"));
    host.showView();
    host.frames(1);
    assertEquals(Collections.singletonList("ready"), host.calls);
    assertEquals(1, Host.SizedEGL14.swaps.get());
  }

  @Test
  public void readyCallbackFiresOnceOnThePlayerThread() throws Exception {
    List<String> threads = Collections.synchronizedList(new ArrayList<>());
    host.module.initialize(1, args -> threads.add(Thread.currentThread().getName()));
    host.showView();
    host.frames(2);
    // Exactly one ready call, made on the player's handler thread, even after two frames.
    assertEquals(Collections.singletonList("MyHandlerThread"), threads);
  }

  @Test
  public void aNewViewTakesTheCallsAndTheReadyCallbackFiresOnce() throws Exception {
    WCDSurfacePlayer first = host.makeView();
    host.module.initialize(1, host.callback("ready"));
    host.showView(first);
    host.showView(host.makeView());
    // Dropping the replaced view must leave the new one answering switchCamera, and ready must not
    // fire again for the second view.
    host.viewManager.onDropViewInstance(first);
    host.module.switchCamera(1);
    host.settle();
    assertEquals(Collections.singletonList("ready"), host.calls);
    assertEquals(Host.BACK, ShadowCamera.getLastOpenedCameraId());
  }

  @Test
  public void loadsARegisteredOverlayAndNotABadPath() throws Exception {
    host.showView();
    // The missing path was never registered with ShadowMediaPlayer, so no "bad" callback is
    // expected.
    host.module.loadOverlay(1, overlay + ".missing", host.callback("bad"));
    host.settle();
    host.module.loadOverlay(1, overlay, host.callback("overlay"));
    host.settle();
    assertEquals(Collections.singletonList("overlay"), host.calls);
    // The device's first MediaPlayer must end released (END), not left open.
    assertEquals(ShadowMediaPlayer.State.END, shadowOf(host.players.get(0)).getState());
  }

  @Test
  public void previewPlaysTheOverlayWithoutAnEncoder() throws Exception {
    showWithOverlay();
    host.module.startWithoutRecording(1, host.callback("preview"));
    host.frames(2);
    // The last MediaPlayer made is the overlay's, and it plays while preview draws one swap per
    // frame and writes no working file.
    assertTrue(host.players.get(host.players.size() - 1).isPlaying());
    assertEquals(2, Host.SizedEGL14.swaps.get());
    assertFalse(workingFile().exists());
  }

  @Test
  public void recordDrawsIntoTheEncoderAndCallsBackOnStop() throws Exception {
    showWithOverlay();
    host.module.startRecording(1, true, host.callback("recorded"));
    host.frames(2);
    assertEquals("preview and encoder each frame", 4, Host.SizedEGL14.swaps.get());
    assertTrue(workingFile().exists());
    host.module.stop(1);
    host.settle();
    assertEquals(Arrays.asList("overlay", "recorded"), host.calls);
  }

  @Test
  public void exportWritesTheVideoAndAThumbnail() throws Exception {
    showWithOverlay();
    List<Object[]> exports = new ArrayList<>();
    // Each export's arguments are kept: index 0 the video path, index 1 the thumbnail path.
    host.module.onRenderingFinished(1, exports::add);
    host.module.startRecording(1, true, host.callback("recorded"));
    host.frames(2);
    host.module.stop(1);
    host.settle();

    assertEquals(1, exports.size());
    File video = new File((String) exports.get(0)[0]);
    File thumbnail = new File((String) exports.get(0)[1]);
    assertEquals(new File(host.activity.getFilesDir(), "Vibz"), video.getParentFile());
    // The name carries the millisecond time, matching the names Host gave the metadata retriever a
    // thumbnail for.
    assertTrue(video.getName().matches("vibz_\\d+\\.mp4") && video.length() > 0);
    assertEquals(new File(host.activity.getFilesDir(), "vibz_thumbnail.jpg"), thumbnail);
    byte[] jpeg = Files.readAllBytes(thumbnail.toPath());
    // A JPEG starts with the bytes FF D8.
    assertTrue(jpeg[0] == (byte) 0xff && jpeg[1] == (byte) 0xd8);
  }

  @Test
  public void cancelEndsTheRecordingWithoutExport() throws Exception {
    showWithOverlay();
    host.module.onRenderingFinished(1, host.callback("exported"));
    host.module.startRecording(1, true, host.callback("recorded"));
    host.frames(1);
    host.module.cancel(1);
    host.settle();
    host.frames(1);
    // One recorded frame swaps twice, then after cancel one preview frame swaps once: 2 + 1 = 3;
    // neither "recorded" nor "exported" may appear.
    assertEquals("the second frame only to the preview", 3, Host.SizedEGL14.swaps.get());
    assertEquals(Collections.singletonList("overlay"), host.calls);
  }

  @Test
  public void switchCameraOpensTheBackCamera() throws Exception {
    host.showView();
    host.module.switchCamera(1);
    host.settle();
    assertEquals(Host.BACK, ShadowCamera.getLastOpenedCameraId());
    assertTrue(shadowOf(camera()).isPreviewing());
  }

  @Test
  public void accelerometerTurnReachesThePlayer() throws Exception {
    host.showView();
    // Gravity of 9.8 along +x is the device turned onto its side.
    host.tilt(9.8f, 0f, 0f);
    assertEquals(OrientationType.LANDSCAPE_LEFT, player("mCurrentOrientation"));
  }

  @Test
  public void greenScreenTransformReachesThePlayer() throws Exception {
    host.showView();
    host.view.setGreenScreenTransform(0.1f, 0.2f, 0.8f);
    host.settle();
    // Input 0.1 and 0.2 arrive doubled as 0.2 and 0.4, while the scale 0.8 is kept as it is.
    assertEquals(Arrays.asList(0.2f, 0.4f, 0.8f),
        Arrays.asList(player("mGreenScreenPosX"), player("mGreenScreenPosY"), player("mGreenScreenScale")));
  }

  @Test
  public void onlyTheBandsAroundTheFourRotationsChangeOrientation() throws Exception {
    host.showView();
    // Each row is a gravity reading and the orientation expected afterwards; readings at 45
    // degrees or lying flat keep the last orientation, as does upside down after landscape right.
    Object[][] turns = {
      {9.8f, 0f, 0f, OrientationType.LANDSCAPE_LEFT},
      {-7f, 7f, 0f, OrientationType.LANDSCAPE_LEFT}, // 45 degrees, between bands
      {0f, 0f, 9.8f, OrientationType.LANDSCAPE_LEFT}, // lying flat
      {-9.8f, 0f, 0f, OrientationType.LANDSCAPE_RIGHT},
      {0f, -9.8f, 0f, OrientationType.PORTRAIT}, // upside down
      {-9.8f, 0f, 0f, OrientationType.LANDSCAPE_RIGHT},
      {0f, 9.8f, 0f, OrientationType.PORTRAIT},
    };
    for (Object[] turn : turns) {
      host.tilt((float) turn[0], (float) turn[1], (float) turn[2]);
      // The view and its player must agree after every reading.
      assertEquals(Arrays.toString(turn), turn[3], Host.field(host.view, "mCurrentOrientation"));
      assertEquals(Arrays.toString(turn), turn[3], player("mCurrentOrientation"));
    }
  }

  @Test
  public void frameTimeOver32BitsWithANegativeLowHalfReachesThePlayer() throws Exception {
    showWithOverlay();
    host.module.startRecording(1, true, host.callback("recorded"));
    host.settle();
    // 0x1_8000_0005 is 6442450949: high half 1, low half 0x80000005, which is negative as a signed
    // int.
    long frameTime = 0x1_8000_0005L;
    // Sent straight to the player's handler, bypassing the vsync path, so the exact frame time is
    // under test.
    host.player().getHandler().sendDoFrame(frameTime);
    host.settle();
    // The full long must appear in the encoder log, not a value cut to 32 bits.
    assertTrue(ShadowLog.getLogsForTag("ENCODER_DEBUG").stream()
        .anyMatch(log -> log.msg.startsWith("Render to surface at time: " + frameTime + " ")));
  }

  @Test
  public void exportsOnceWhenTheOverlayEndsAndStopComesToo() throws Exception {
    showWithOverlay();
    host.module.onRenderingFinished(1, host.callback("exported"));
    host.module.startRecording(1, true, host.callback("recorded"));
    host.settle();
    // Moving the main looper's clock 600 ms, past the 500 ms overlay, lets the overlay finish
    // during recording, which must record and export once.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(OVERLAY_MS + 100));
    host.settle();
    assertEquals(Arrays.asList("overlay", "recorded", "exported"), callNames());
    // A stop after the overlay already ended the recording must add no second "recorded" or
    // "exported".
    host.module.stop(1);
    host.settle();
    assertEquals(Arrays.asList("overlay", "recorded", "exported"), callNames());
  }
}
