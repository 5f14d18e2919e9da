/*
 * Package-private result of the enable and is-enabled calls, wrapped by
 * VerifyAppsApi.VerifyAppsResponse.
 */
package com.rsa.mobilesdk.sdk.verifyapps;

class VerifyAppsResponseInternal {

    private boolean mStatus;
    private int mCode;
    private String mMessage;
    /**
     * Defaults to false, so a result that never set it reports Verify Apps as disabled.
     */
    private boolean mVerifyAppsEnabled;

    void setStatus(boolean status, int code, String message) {
        mStatus = status;
        mCode = code;
        mMessage = message;
    }

    boolean getStatus() {
        return mStatus;
    }

    void setVerifyAppsEnabled(boolean verifyAppsEnabled) {
        mVerifyAppsEnabled = verifyAppsEnabled;
    }

    boolean isVerifyAppsEnabled() {
        return mVerifyAppsEnabled;
    }
}
