/*
 * Names four device classes: handset, tablet, TV and an unknown class.
 */
package com.learnium.RNDeviceInfo;

/**
 * The device classes of the React Native device-info module.
 */
public enum DeviceType {
    HANDSET,
    TABLET,
    TV,
    UNKNOWN
}
