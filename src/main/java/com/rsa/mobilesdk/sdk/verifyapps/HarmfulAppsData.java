/*
 * Immutable record of one flagged app: its package name, the SHA-256 of its APK and its category.
 */
package com.rsa.mobilesdk.sdk.verifyapps;

/**
 * One potentially harmful app reported by Verify Apps.
 */
public class HarmfulAppsData {

    public final String apkPackageName;
    /**
     * The array is stored as given, not copied, so later writes by the caller show up here.
     */
    public final byte[] apkSha256;
    public final int apkCategory;

    public HarmfulAppsData(String apkPackageName, byte[] apkSha256, int apkCategory) {
        this.apkPackageName = apkPackageName;
        this.apkSha256 = apkSha256;
        this.apkCategory = apkCategory;
    }
}
