package com.rsa.mobilesdk.sdk;

/**
 * Receives the device data payload built by CollectDeviceData.collectInfo.
 */
public interface CollectionModuleCallback {

    /**
     * @param status    true when the payload was built
     * @param payload   the JSON payload, encrypted when payload encryption is configured; null on failure
     * @param exception the failure cause, or null
     */
    void onCollectionComplete(boolean status, String payload, Exception exception);
}
