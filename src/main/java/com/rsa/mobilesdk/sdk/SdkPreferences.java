/*
 * Keeps random UUID identifiers in a private preferences file, creating each on first request and
 * returning the stored value afterwards.
 */
package com.rsa.mobilesdk.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Identifiers the SDK creates once per installation and keeps in its own preferences file.
 */
final class SdkPreferences {

    private static final String PREFERENCES_NAME = "rsa_mobile_sdk";
    private static final String KEY_HARDWARE_ID = "hardware_id";
    private static final String KEY_APPLICATION_KEY = "application_key";

    private SdkPreferences() {
    }

    /**
     * Stands in for the telephony ids that apps can no longer read from Android Q on.
     */
    static String getHardwareId(Context context) {
        return getOrCreate(context, KEY_HARDWARE_ID);
    }

    static String getApplicationKey(Context context) {
        return getOrCreate(context, KEY_APPLICATION_KEY);
    }

    /**
     * Synchronized on the class so two first calls in one process cannot each create a different
     * UUID; apply writes to disk in the background, but later reads already see the new value.
     */
    private static synchronized String getOrCreate(Context context, String key) {
        SharedPreferences preferences = context.getApplicationContext()
                .getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        String value = preferences.getString(key, null);
        if (value == null) {
            value = UUID.randomUUID().toString();
            preferences.edit().putString(key, value).apply();
        }
        return value;
    }
}
