/*
 * React Native package that gives the bridge this app's native modules. Every call to
 * createNativeModules builds a new instance of each module on the given context.
 */
package common;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.alvavan.android.ptp.analytics.AnalyticsModule;
import com.alvavan.android.ptp.fingerprint.AndroidBiometricsModule;
import com.alvavan.android.ptp.rnmodule.AndroidSettingsModule;
import com.alvavan.android.ptp.rnmodule.NativeHybridLogout;
import com.alvavan.android.ptp.rnmodule.alertwithpassword.AlertWithPasswordAndroidModule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The app's own native modules for React Native. It adds no view managers.
 */
public class ReactPackageProvider implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // Every module gets the same reactContext. Each one becomes reachable from JavaScript
        // under the name it reports through getName.
        List<NativeModule> modules = new ArrayList<>();
        modules.add(new AndroidBiometricsModule(reactContext));
        modules.add(new AlertWithPasswordAndroidModule(reactContext));
        modules.add(new NativeHybridLogout(reactContext));
        modules.add(new AndroidSettingsModule(reactContext));
        modules.add(new AnalyticsModule(reactContext));
        return modules;
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        // Returns an immutable empty list, so the bridge registers no views from this package.
        return Collections.emptyList();
    }
}
