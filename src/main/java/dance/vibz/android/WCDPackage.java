package dance.vibz.android;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The package the React Native host registers: JavaScript reaches OrientationManager and the
 * WCDVideoPlayer manager's methods as native modules, and WCDVideoPlayer as a view.
 */
public class WCDPackage implements ReactPackage {

  @Override
  public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
    return Arrays.<NativeModule>asList(new Orientation(reactContext), new WCDVideoPlayerManager(reactContext));
  }

  @Override
  public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
    return Collections.<ViewManager>singletonList(new WCDVideoPlayerManager(reactContext));
  }
}
