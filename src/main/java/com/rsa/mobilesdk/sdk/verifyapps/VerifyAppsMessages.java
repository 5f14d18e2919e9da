/*
 * Fixed outcomes of the Verify Apps calls. Only SUCCESS has status true and code 0, and each
 * failure has its own code from 1 to 4, each with a fixed message.
 */
package com.rsa.mobilesdk.sdk.verifyapps;

/**
 * Status, code and message reported with each Verify Apps result.
 */
public enum VerifyAppsMessages {
    SUCCESS(true, 0, "Success"),
    GENERAL_ERROR(false, 1, "General error"),
    GENERAL_ERROR_VERIFY_APPS(false, 2, "Verify Apps request failed"),
    SAFETY_NET_DEPENDENCY_MISSING(false, 3, "SafetyNet dependency is missing"),
    SAFETY_NET_CLIENT_ERROR(false, 4, "SafetyNet client could not be created");

    private final boolean status;
    private final int code;
    private final String message;

    VerifyAppsMessages(boolean status, int code, String message) {
        this.status = status;
        this.code = code;
        this.message = message;
    }

    public boolean getStatus() {
        return status;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
