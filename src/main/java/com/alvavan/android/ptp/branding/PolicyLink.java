package com.alvavan.android.ptp.branding;

import android.content.Context;
import android.util.Log;

import com.alvavan.globalstockandrewards.R;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Policy links whose URLs come from the section read in init. Each constant's name is its key
 * there, and its resource id gives the title shown for it.
 */
public enum PolicyLink {

    help(R.string.login_generalConditions),
    GSPSWebsiteTermsAndConditions( R.string.ms_stockplan_connect_website_terms_conditions),
    GSPSMobileTermsAndConditions(R.string.ms_stockplan_connect_mobile_terms_conditions),
    privacyNotice( R.string.ms_stockplan_privacy_policy),
    usPrivacyPolicyAndNotice( R.string.ms_us_privacy_policy_and_notice),
    privacyPledge( R.string.ms_privacy_pledge),
    onlineFraud( R.string.ms_online_fraud),
    businessContinuity( R.string.ms_business_continuity),
    finra( R.string.ms_finra);


    private int resourceId;
    private static JSONObject policyUrls ;

    //region PolicyLink()

    PolicyLink(int value) {
        resourceId = value;
    }

    //endregion PolicyLink()

    //region public Methods

    /**
     * Returns a map of the links' display titles to their URLs, leaving out the help link.
     * @param context The application context
     * @return The map containing the key-value pairs
     */
    public static Map<String, String> getLinkMap(Context context){
        // A LinkedHashMap keeps the links in declaration order. Two links with the same title
        // collapse into one entry, and the later link wins.
        Map<String, String> linkMap = new LinkedHashMap<>();
        for (PolicyLink policyUrl : values()) {
            if (policyUrl.name().equals(help.name()))
                continue;
            // A link with no configured URL still appears, mapped to the empty string.
            linkMap.put(context.getString(policyUrl.getResourceId()), policyUrl.getUrl());
        }
        return linkMap;
    }

    //endregion public Methods

    public int getResourceId(){
        return resourceId;
    }

    public static void init(JSONObject brandConfig) {
        try {
            policyUrls = brandConfig.getJSONObject("MorganStanleyURLs");
        } catch (JSONException e) {
            Log.d("MorganStanleyURLs - ", "Unable to get brand URLs from configuration file");
        }
    }


    //region private Methods

    /**
     * Returns the URL configured for this link.
     * @return The URL, or the empty string if this link was not found.
     */
    public String getUrl() {
        try {
            return policyUrls.getJSONObject(name()).getString("url");
        } catch (JSONException e) {
            Log.d("MorganStanleyURLs - ", "Name not found in URL map");
        }
        return "";
    }

    //endregion Private Methods
}
