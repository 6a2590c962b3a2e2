package dance.vibz.android;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;

public class WCDVideoPlayerManager extends SimpleViewManager<WCDSurfacePlayer> {

  private static final String REACT_CLASS = "WCDVideoPlayer";

  /**
   * This is static, so a callback stored before any view exists is seen by the next view created.
   */
  private static Callback onReadyCallback = null;

  /**
   * Only one view is tracked, and each new instance replaces it. Every method below acts on this
   * view and ignores reactTag.
   */
  private static WCDSurfacePlayer playerView;

  private ReactApplicationContext mCallerContext;

  WCDVideoPlayerManager(ReactApplicationContext reactContext) {
    this.mCallerContext = reactContext;
  }

  @Override
  public WCDSurfacePlayer createViewInstance(final ThemedReactContext context) {

    playerView = new WCDSurfacePlayer(context);

    System.out.println("DEBUG_ initialize createViewInstance -- " + playerView);

    // Ugly shit to fix initialization race condition from RN android renderer:
    // the `initialize` native method is called BEFORE the view is created and thus
    // is lost.
    if (onReadyCallback != null) {
      System.out.println("DEBUG_ initialize from view constructor");

      playerView.initialize(onReadyCallback);

      // Clearing it means the stored callback initializes just one view.
      onReadyCallback = null;
    } else {
      System.out.println("DEBUG_ initialize from view constructor -- onReadyCallback is null");
    }

    return playerView;
  }

  @Override
  public void onDropViewInstance(WCDSurfacePlayer view) {
    System.out.println("DEBUG_ drop view instance");
    // With the current view gone, initialize goes back to storing its callback for the next view.
    // An older view dropped later leaves the current one in place.
    if (view == playerView) {
      playerView = null;
    }
  }

  @ReactMethod
  public void initialize(int reactTag, final Callback callback) {
    System.out.println("DEBUG_ initialize");

    if (playerView == null) {
      System.out.println("DEBUG_ initialize view not ready yet");

      onReadyCallback = callback;
    } else {
      // Only this view gets the callback. A React Native callback may be invoked just once, so none
      // is kept for a view created later.
      onReadyCallback = null;

      System.out.println("DEBUG_ initialize call initialize");
      playerView.initialize(callback);
    }
  }

  @ReactMethod
  public void loadOverlay(int reactTag, String overlay, final Callback callback) {
    playerView.loadOverlay(overlay, callback);
  }

  @ReactMethod
  public void startRecording(int reactTag, final Boolean withGreenScreen, final Callback callback) {
    System.out.println("DEBUG_ play");
    playerView.play(withGreenScreen, true, callback);
  }

  @ReactMethod
  public void startWithoutRecording(int reactTag, final Callback callback) {
    System.out.println("DEBUG_ play");
    playerView.play(true, false, callback);
  }

  @ReactMethod
  public void onRenderingFinished(int reactTag, final Callback callback) {
    System.out.println("DEBUG_ play");
    playerView.onVideoReady(callback);
  }

  @ReactMethod
  public void stop(int reactTag) {
    System.out.println("DEBUG_ stop");
    playerView.stop();
  }

  @ReactMethod
  public void restart(int reactTag) {
  }

  @ReactMethod
  public void switchCamera(int reactTag) {
    System.out.println("DEBUG_ switchCamera");
    playerView.switchCamera();
  }

  @ReactMethod
  public void cancel(int reactTag) {
    playerView.cancel();
    System.out.println("DEBUG_ cancel");
  }

  @Override
  public String getName() {
    return REACT_CLASS;
  }
}
