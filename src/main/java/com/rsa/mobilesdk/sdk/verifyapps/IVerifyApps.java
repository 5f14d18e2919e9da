/*
 * Contract for the Verify Apps operations. Each one reports its result asynchronously through an
 * OnCompleteListener.
 */
package com.rsa.mobilesdk.sdk.verifyapps;

/**
 * Verify Apps services; each call reports once to its listener.
 */
public interface IVerifyApps {

    void isVerifyAppsEnabled(VerifyAppsApi.OnCompleteListener<VerifyAppsApi.VerifyAppsResponse> listener);

    void enableVerifyApps(VerifyAppsApi.OnCompleteListener<VerifyAppsApi.VerifyAppsResponse> listener);

    void listHarmfulApps(VerifyAppsApi.OnCompleteListener<VerifyAppsApi.HarmfulAppsResponse> listener);

    /**
     * Frees whatever the implementation holds.
     */
    void releaseResources();
}
