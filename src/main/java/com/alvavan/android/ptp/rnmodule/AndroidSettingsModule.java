/*
 * Exposes to JavaScript, under the name AndroidSettings, one method that opens the system Security
 * settings screen.
 */
package com.alvavan.android.ptp.rnmodule;

import android.content.Intent;
import android.provider.Settings;

import androidx.fragment.app.FragmentActivity;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

/**
 * Module responsible for opening native android settings on requests from react-native layer
 */
public class AndroidSettingsModule extends ReactContextBaseJavaModule {

  public AndroidSettingsModule(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @ReactMethod
  public void openSecuritySection() {
    // Starts the settings intent from whichever activity is current, so a foreground activity is
    // needed when JS calls this.
    FragmentActivity activity = (FragmentActivity) getCurrentActivity();
    Intent settingsIntent = new Intent(Settings.ACTION_SECURITY_SETTINGS);
    activity.startActivity(settingsIntent);
  }

  @Override
  public String getName() {
    return "AndroidSettings";
  }
}
