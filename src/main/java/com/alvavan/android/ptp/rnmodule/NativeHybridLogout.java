/*
 * Lets JavaScript trigger a logout through the native SessionManager, but only while the current
 * activity is SwReactNativeActivity.
 */
package com.alvavan.android.ptp.rnmodule;

import androidx.fragment.app.FragmentActivity;

import app.ui.ids.SessionManager;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.alvavan.android.ptp.reactnative.SwReactNativeActivity;
import com.alvavan.globalstockandrewards.R;

/**
 * This react module allows the hybrid app to communicate with the native layer
 * and instruct the user to log out
 *
 */

public class NativeHybridLogout extends ReactContextBaseJavaModule {

  private ReactContext context;

  public NativeHybridLogout(ReactApplicationContext reactContext) {
    super(reactContext);
    this.context = reactContext;
  }

  @ReactMethod
  public void logout(boolean isInactivityTimeout) {
    FragmentActivity currentActivity = (FragmentActivity) getCurrentActivity();
    // Any other activity, or none at all, makes the call a silent no-op.
    if (currentActivity != null && currentActivity instanceof SwReactNativeActivity) {
        SwReactNativeActivity activity = (SwReactNativeActivity) currentActivity;
        // A timeout logout shows the inactivity message, and any other logout passes an empty
        // message. The third argument is true here, while SwReactNativeActivity's own timer passes
        // false.
        SessionManager.logoutAndRedirect(activity, isInactivityTimeout ? activity.getString(R.string.login_logoutMessage_inactivityTimeout) : "", true);
    }
  }

  @Override
  public String getName() {
    return "NativeHybridLogout";
  }
}
