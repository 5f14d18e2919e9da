/*
 * Package-private result of a harmful-apps listing, wrapped by VerifyAppsApi.HarmfulAppsResponse,
 * which exposes status, code and list.
 */
package com.rsa.mobilesdk.sdk.verifyapps;

import java.util.List;

class HarmfulAppsResponseInternal {

    private boolean mStatus;
    private int mCode;
    private String mMessage;
    private List<HarmfulAppsData> mHarmfulAppsDataList;

    /**
     * Status, code and message are set in one call, so the three always change together.
     */
    void setStatus(boolean status, int code, String message) {
        mStatus = status;
        mCode = code;
        mMessage = message;
    }

    boolean getStatus() {
        return mStatus;
    }

    int getCode() {
        return mCode;
    }

    void setHarmfulAppsDataList(List<HarmfulAppsData> harmfulAppsDataList) {
        mHarmfulAppsDataList = harmfulAppsDataList;
    }

    /**
     * Null until setHarmfulAppsDataList runs. The list is returned exactly as stored.
     */
    List<HarmfulAppsData> getHarmfulAppsDataList() {
        return mHarmfulAppsDataList;
    }
}
