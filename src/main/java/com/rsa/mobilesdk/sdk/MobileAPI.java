/*
 * Process-wide settings read by other SDK classes; the private constructor keeps the class from
 * being instantiated.
 */
package com.rsa.mobilesdk.sdk;

/**
 * SDK-wide switches and result markers.
 */
public class MobileAPI {

    /**
     * Debug logging through RsaLogger; off unless the host app turns it on.
     */
    public static boolean ENABLE_LOGS = false;

    /**
     * Written into a data field when the permission needed to read it is missing.
     */
    public static final String RESULT_NO_PERMISSIONS = "NO_PERMISSIONS";

    private MobileAPI() {
    }
}
