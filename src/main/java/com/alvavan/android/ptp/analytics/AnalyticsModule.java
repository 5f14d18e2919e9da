/*
 * Exposes native analytics to React Native JavaScript: each bridge method converts its ReadableMap
 * into a HashMap and forwards it, with the application context, to the Analytics singleton.
 */
package com.alvavan.android.ptp.analytics;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;

import analytics.Analytics;

public class AnalyticsModule extends ReactContextBaseJavaModule {

  public AnalyticsModule(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    // The module name that JavaScript uses to reach these methods.
    return "SwAnalytics";
  }

  @ReactMethod
  public void trackDetailedEvent(String category, String action, String label, ReadableMap data) {
    // data must not be null, since toHashMap is called on it directly; the same holds for every
    // method below.
    Analytics.INSTANCE.trackEvent(getReactApplicationContext(), category, action, label, data.toHashMap());
  }

  @ReactMethod
  public void trackEvent(String category, String action, ReadableMap data) {
    Analytics.INSTANCE.trackEventWithoutLabel(getReactApplicationContext(), category, action, data.toHashMap());
  }

  @ReactMethod
  public void trackScreen(String screen, ReadableMap data) {
    Analytics.INSTANCE.trackScreen(getReactApplicationContext(), screen, data.toHashMap());
  }

  @ReactMethod
  public void switchAccount(String id) {
    // Switching accounts is forwarded as a logout carrying the given id.
    Analytics.INSTANCE.logout(getReactApplicationContext(), id);
  }
}
