/*
 * Public side of the Verify Apps results. Listeners receive a response object whose
 * package-private setResult stores the internal result. Its getters fall back to failure values
 * when no result was set, so only this package can fill a response.
 */
package com.rsa.mobilesdk.sdk.verifyapps;

import java.util.List;

/**
 * Listener and response types of the Verify Apps services.
 */
public final class VerifyAppsApi {

    private VerifyAppsApi() {
    }

    public interface OnCompleteListener<T> {
        void onComplete(T response);
    }

    public static class VerifyAppsResponse {
        private VerifyAppsResponseInternal mResult;

        void setResult(VerifyAppsResponseInternal result) {
            mResult = result;
        }

        public boolean getStatus() {
            // With no result, the response reads as failed and reports Verify Apps as disabled.
            return mResult != null && mResult.getStatus();
        }

        public boolean isVerifyAppsEnabled() {
            return mResult != null && mResult.isVerifyAppsEnabled();
        }
    }

    public static class HarmfulAppsResponse {
        private HarmfulAppsResponseInternal mResult;

        void setResult(HarmfulAppsResponseInternal result) {
            mResult = result;
        }

        public boolean getStatus() {
            return mResult != null && mResult.getStatus();
        }

        public int getStatusCode() {
            // Without a result, the code is GENERAL_ERROR's code, 1, so callers never see the
            // success code 0 by default.
            return mResult == null ? VerifyAppsMessages.GENERAL_ERROR.getCode() : mResult.getCode();
        }

        public List<HarmfulAppsData> getHarmfulAppsList() {
            // May be null, both when there is no result and when the internal list was never set.
            return mResult == null ? null : mResult.getHarmfulAppsDataList();
        }
    }
}
