/*
 * Holds one process-wide set of session values: nine strings and an MFA flag, which start as empty
 * strings and false. readFromBundle fills most fields from startup-property keys, and
 * writeToBundle writes all ten fields back under matching keys. jwt and jwtExpiry are written out
 * but never read in, so they change only through their setters. clear() restores the starting
 * values and is called by SessionManager at logout. Nothing here is synchronized, so threads that
 * share the instance must coordinate on their own.
 */
package app.ui.ids;

import android.os.Bundle;

public class SessionStore {
    /**
     * Created eagerly when the class loads, so getInstance() never returns null and every caller
     * shares this one object.
     */
    private static SessionStore instance = new SessionStore();
    private String apiBaseUrl = "";
    private String fingerprintAllowed = "";
    private String loginMethod = "";
    private String loginResult = "";
    private String jwt = "";
    private String jwtExpiry = "";
    private String brandName = "";
    private String uuid = "";
    private String msSessionId = "";
    private boolean mfaDone = false;

    public static SessionStore getInstance() {
        return instance;
    }

    /**
     * Resets every field to its starting value.
     */
    public void clear() {
        apiBaseUrl = "";
        fingerprintAllowed = "";
        loginMethod = "";
        loginResult = "";
        jwt = "";
        jwtExpiry = "";
        brandName = "";
        uuid = "";
        msSessionId = "";
        mfaDone = false;
    }

    public String getJwt() {
        return jwt;
    }

    public String getJwtExpiry() {
        return jwtExpiry;
    }

    public String getApiBaseUrl() {
        return apiBaseUrl;
    }

    public String getBrandName() {
        return brandName;
    }

    public String getLoginMethod() {
        return loginMethod;
    }

    public String getLoginResult() {
        return loginResult;
    }

    public boolean isMfaDone() {
        return mfaDone;
    }

    public String getMsSessionId() {
        return msSessionId;
    }

    public String getUuid() {
        return uuid;
    }

    public String getFingerprintAllowed() {
        return fingerprintAllowed;
    }

    public void readFromBundle(Bundle initialProperties) {
        // Bundle.getString gives null for a missing key, so an absent property sets its field to
        // null, not to "". A missing MFA key reads as false.
        setApiBaseUrl(initialProperties.getString("rn_startup_prop_api_base_url"));
        setFingerprintAllowed(initialProperties.getString("rn_startup_prop_device_allows_fingerprint_auth"));
        setLoginMethod(initialProperties.getString("rn_startup_prop_login_method"));
        setLoginResult(initialProperties.getString("rn_startup_prop_login_result"));
        setBrandName(initialProperties.getString("rn_startup_prop_brand_name"));
        setUuid(initialProperties.getString("rn_startup_prop_uuid"));
        setMsSessionId(initialProperties.getString("rn_startup_prop_ms_session_id"));
        setMfaDone(initialProperties.getBoolean("rn_startup_prop_is_mfa_done"));
    }

    /**
     * The keys match readFromBundle, but readFromBundle does not read back the jwt and jwt-expiry
     * entries written here. Fields that are null are written as null strings.
     */
    public void writeToBundle(Bundle intent) {
        intent.putString("rn_startup_prop_api_base_url", getApiBaseUrl());
        intent.putString("rn_startup_prop_device_allows_fingerprint_auth", getFingerprintAllowed());
        intent.putString("rn_startup_prop_login_method", getLoginMethod());
        intent.putString("rn_startup_prop_login_result", getLoginResult());
        intent.putString("rn_startup_prop_jwt", getJwt());
        intent.putString("rn_startup_prop_jwt_expiry", getJwtExpiry());
        intent.putString("rn_startup_prop_brand_name", getBrandName());
        intent.putString("rn_startup_prop_uuid", getUuid());
        intent.putString("rn_startup_prop_ms_session_id", getMsSessionId());
        intent.putBoolean("rn_startup_prop_is_mfa_done", isMfaDone());
    }

    public void setJwt(String jwt) {
        this.jwt = jwt;
    }

    public void setJwtExpiry(String jwtExpiry) {
        this.jwtExpiry = jwtExpiry;
    }

    public void setApiBaseUrl(String apiBaseUrl) {
        this.apiBaseUrl = apiBaseUrl;
    }

    public void setBrandName(String brandName) {
        this.brandName = brandName;
    }

    public void setFingerprintAllowed(String fingerprintAllowed) {
        this.fingerprintAllowed = fingerprintAllowed;
    }

    public void setLoginMethod(String loginMethod) {
        this.loginMethod = loginMethod;
    }

    public void setLoginResult(String loginResult) {
        this.loginResult = loginResult;
    }

    public void setMfaDone(boolean mfaDone) {
        this.mfaDone = mfaDone;
    }

    public void setMsSessionId(String msSessionId) {
        this.msSessionId = msSessionId;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }
}
