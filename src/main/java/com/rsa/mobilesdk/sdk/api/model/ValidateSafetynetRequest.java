/*
 * Immutable bundle of everything the validation call needs: backend URL, access key, tenant id,
 * Android id and the JWS attestation. TaskValidateSafetynetResponse reads it one field at a time.
 */
package com.rsa.mobilesdk.sdk.api.model;

public class ValidateSafetynetRequest {

    private final String url;
    private final String accessKey;
    private final String tenantId;
    private final String androidId;
    private final String jwsResponse;

    /**
     * The argument order matches ApiManager.validateSafetynetResponse. All five values are stored
     * as given, including nulls.
     */
    public ValidateSafetynetRequest(String url, String accessKey, String tenantId, String androidId, String jwsResponse) {
        this.url = url;
        this.accessKey = accessKey;
        this.tenantId = tenantId;
        this.androidId = androidId;
        this.jwsResponse = jwsResponse;
    }

    public String getUrl() {
        return url;
    }

    public String getAccessKey() {
        return accessKey;
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getAndroidId() {
        return androidId;
    }

    public String getJwsResponse() {
        return jwsResponse;
    }
}
