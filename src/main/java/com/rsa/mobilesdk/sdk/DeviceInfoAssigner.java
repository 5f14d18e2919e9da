/*
 * Lets the background checks write results without depending on DeviceInfo, whose implementation
 * makes each setter synchronized.
 */
package com.rsa.mobilesdk.sdk;

/**
 * Receives the results of the background checks (root, emulator, SafetyNet, advertising id).
 */
public interface DeviceInfoAssigner {

    void setRootDetectResult(boolean rooted);

    void setSafetyNetResult(boolean rooted);

    void setSafetyNetEmulatorDetectResult(boolean emulator);

    void setEmulatorDetectResult(Boolean[] result);

    void setAdvertisementId(String advertisementId);

    void setLogs(String logs);
}
