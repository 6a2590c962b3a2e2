package dance.vibz.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.opengl.EGL14;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ThemedReactContext;

import dance.vibz.android.WCDRenderer.WCDVideoPlayer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowEGL14;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;

/**
 * Plays React Native's host under Robolectric: it registers the ReactPackage, makes the view and
 * drives the window system (surface callbacks, vsync frames) and the device (two cameras, an
 * accelerometer, the overlay file as media). Callbacks are printed and kept in calls.
 */
class Host {

  static final int BACK = 0;
  static final int FRONT = 1;
  static final int WIDTH = 720;
  static final int HEIGHT = 1280;

  /** An Activity that keeps every orientation it is asked for. */
  public static class RecordingActivity extends Activity {
    final List<Integer> asked = new ArrayList<>();

    @Override
    public void setRequestedOrientation(int requestedOrientation) {
      asked.add(requestedOrientation);
      super.setRequestedOrientation(requestedOrientation);
    }
  }

  /** The window system's holder, which knows its surface's frame as a device's does. */
  @Implements(SurfaceView.class)
  public static class SizedSurfaceView extends ShadowSurfaceView {
    private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
      @Override
      public Rect getSurfaceFrame() {
        return new Rect(0, 0, WIDTH, HEIGHT);
      }
    };

    @Implementation
    @Override
    protected SurfaceHolder getHolder() {
      return holder;
    }

    @Override
    public FakeSurfaceHolder getFakeSurfaceHolder() {
      return holder;
    }
  }

  /** The window system's EGL, which knows its surfaces' size as a device's does and counts swaps. */
  @Implements(EGL14.class)
  public static class SizedEGL14 extends ShadowEGL14 {
    static final AtomicInteger swaps = new AtomicInteger();

    @Implementation
    protected static boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface) {
      swaps.incrementAndGet();
      return true;
    }

    @Implementation
    protected static boolean eglQuerySurface(EGLDisplay display, EGLSurface surface, int attribute, int[] value, int offset) {
      value[offset] = attribute == EGL14.EGL_WIDTH ? WIDTH : HEIGHT;
      return attribute == EGL14.EGL_WIDTH || attribute == EGL14.EGL_HEIGHT;
    }
  }

  final RecordingActivity activity = Robolectric.buildActivity(RecordingActivity.class).setup().get();
  final ReactApplicationContext react = new ReactApplicationContext(activity);
  final List<String> calls = Collections.synchronizedList(new ArrayList<>());
  final ExecutorService background = Executors.newSingleThreadExecutor();
  Orientation orientation;
  WCDVideoPlayerManager module;
  WCDVideoPlayerManager viewManager;
  WCDSurfacePlayer view;
  final List<MediaPlayer> players = Collections.synchronizedList(new ArrayList<>());
  final SensorManager sensors = (SensorManager) activity.getSystemService(Activity.SENSOR_SERVICE);

  /** Sets up the device with the overlay file at overlayPath, playing overlayMs, then the host. */
  Host(String overlayPath, int overlayMs) throws Exception {
    addCamera(BACK, Camera.CameraInfo.CAMERA_FACING_BACK);
    addCamera(FRONT, Camera.CameraInfo.CAMERA_FACING_FRONT);
    shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
    File overlay = new File(overlayPath);
    // The device plays an MP4 file: one whose first box is 'ftyp'.
    if (overlay.isFile() && new String(Files.readAllBytes(overlay.toPath()), "ISO-8859-1").startsWith("ftyp", 4)) {
      ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(overlayPath), new ShadowMediaPlayer.MediaInfo(overlayMs, 0));
      ShadowMediaExtractor.addTrack(DataSource.toDataSource(overlayPath),
          MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 2), Files.readAllBytes(overlay.toPath()));
    }
    // What the encoder wrote while recording, read back by the export.
    ShadowMediaExtractor.addTrack(DataSource.toDataSource(new File(activity.getFilesDir(), "vibz_tmp.mp4").getPath()),
        MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1080, 1920), new byte[4096]);
    ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    SizedEGL14.swaps.set(0);
    ShadowPausedAsyncTask.overrideExecutor(background);
    ShadowChoreographer.setPaused(true);

    react.onHostResume(activity);
    WCDPackage reactPackage = new WCDPackage();
    for (NativeModule module : reactPackage.createNativeModules(react)) {
      if (module.getName().equals("OrientationManager")) {
        orientation = (Orientation) module;
      } else if (module.getName().equals("WCDVideoPlayer")) {
        this.module = (WCDVideoPlayerManager) module;
      }
    }
    viewManager = (WCDVideoPlayerManager) reactPackage.createViewManagers(react).get(0);
  }

  private static void addCamera(int id, int facing) {
    Camera.CameraInfo info = new Camera.CameraInfo();
    info.facing = facing;
    ShadowCamera.addCameraInfo(id, info);
  }

  /** A JS callback that prints and keeps its name and arguments. */
  Callback callback(String name) {
    return args -> {
      String call = name + (args.length == 0 ? "" : " " + String.join(" ", toStrings(args)));
      System.out.println("callback: " + call);
      calls.add(call);
    };
  }

  private static List<String> toStrings(Object[] args) {
    List<String> strings = new ArrayList<>();
    for (Object arg : args) {
      strings.add(String.valueOf(arg));
    }
    return strings;
  }

  void showView() throws Exception {
    showView(makeView());
  }

  WCDSurfacePlayer makeView() {
    return (WCDSurfacePlayer) viewManager.createViewInstance(new ThemedReactContext(react, activity));
  }

  /** The view is laid out in the Activity, and its surface is created and sized. */
  void showView(WCDSurfacePlayer view) throws Exception {
    this.view = view;
    activity.setContentView(view, new ViewGroup.LayoutParams(WIDTH, HEIGHT));
    shadowOf(Looper.getMainLooper()).idleFor(ShadowChoreographer.getFrameDelay());
    long before = System.currentTimeMillis();
    for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
      callback.surfaceCreated(shadowOf(view).getFakeSurfaceHolder());
    }
    // The thumbnail the device's retriever gives for the output file, which is named at this time.
    Bitmap frame = Bitmap.createBitmap(72, 128, Bitmap.Config.ARGB_8888);
    File outputDir = new File(activity.getFilesDir(), "Vibz");
    for (long t = before; t <= System.currentTimeMillis(); t++) {
      ShadowMediaMetadataRetriever.addFrame(new File(outputDir, "vibz_" + t + ".mp4").getPath(), 5_000_000L, frame);
    }
    shadowOf(view).getFakeSurfaceHolder().emitSurfaceChanged(PixelFormat.RGBA_8888, WIDTH, HEIGHT);
    settle();
  }

  /** n vsync frames. */
  void frames(int n) throws Exception {
    for (int i = 0; i < n; i++) {
      shadowOf(Looper.getMainLooper()).idleFor(ShadowChoreographer.getFrameDelay());
      settle();
    }
  }

  /** The accelerometer reads gravity (x, y, z). */
  void tilt(float x, float y, float z) throws Exception {
    Sensor sensor = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    shadowOf(sensors).sendSensorEventToListeners(
        SensorEventBuilder.newBuilder().setSensor(sensor).setValues(new float[] {x, y, z}).build());
    settle();
  }

  void destroy() throws Exception {
    destroySurface();
    viewManager.onDropViewInstance(view);
  }

  void destroySurface() throws Exception {
    settle();
    for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
      callback.surfaceDestroyed(shadowOf(view).getFakeSurfaceHolder());
    }
  }

  /** Waits until the player's thread and the background task are done with what was sent. */
  void settle() throws Exception {
    WCDVideoPlayer player = player();
    for (int i = 0; i < 2 && player != null; i++) {
      shadowOf(player.getHandler().getLooper()).idle();
      background.submit(() -> { }).get();
    }
    shadowOf(Looper.getMainLooper()).idle();
  }

  WCDVideoPlayer player() throws Exception {
    return (WCDVideoPlayer) field(view, "mVideoPlayer");
  }

  /** A private field, where nothing outside shows the result. */
  static Object field(Object object, String name) throws Exception {
    for (Class<?> type = object.getClass(); ; type = type.getSuperclass()) {
      try {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(object);
      } catch (NoSuchFieldException e) {
        if (type.getSuperclass() == null) {
          throw e;
        }
      }
    }
  }
}
