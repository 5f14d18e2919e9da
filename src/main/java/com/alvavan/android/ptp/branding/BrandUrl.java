package com.alvavan.android.ptp.branding;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

// URLs of the current brand, read from the "brandURLs" section of the configuration.
// Each entry is looked up by the constant's name and holds its address under "url".
public enum BrandUrl {

    /**
     * Each constant's name is also its key in the configuration, so renaming a constant changes
     * which entry it reads.
     */
    defaultHost,
    pingFederateHost,

    retrieveAccountNumber,
    resetPassword,
    generalConditions,
    privacyAndSecurity,
    support,
    akamaiSupport,

    ;

    private static JSONObject brandUrls;

    public static void init(JSONObject brandConfig) {
        try {
            brandUrls = brandConfig.getJSONObject("brandURLs");
        } catch (JSONException e) {
            Log.d("BrandURLs - ", "Unable to get brand URLs from configuration file");
        }
    }

    public String getUrl() {
        try {
            // A missing entry or missing "url" field both lead to the empty string below.
            return brandUrls.getJSONObject(name()).getString("url");
        } catch (JSONException e) {
            Log.d("BrandURLs - ", "Name not found in URL map");
        }
        return "";
    }

}
