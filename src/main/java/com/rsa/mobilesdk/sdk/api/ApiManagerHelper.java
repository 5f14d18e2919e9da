package com.rsa.mobilesdk.sdk.api;

import com.rsa.mobilesdk.sdk.RsaLogger;
import com.rsa.mobilesdk.sdk.api.model.Nonce;
import com.rsa.mobilesdk.sdk.api.model.ValidateSafetynetResponse;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Each getInstance call builds a new helper with its own NetworkConnection, so instances share no
 * state.
 */
public class ApiManagerHelper implements ApiManager {

    private static final String TAG = "ApiManagerHelper";

    private NetworkConnection mNetworkConnection;

    /**
     * Instantiates a new Api manager helper.
     */
    private ApiManagerHelper() {
        mNetworkConnection = NetworkConnection.getInstance();
    }

    /**
     * Return the list of headers required for API calls.
     *
     * @param accessKey the access key
     * @param tenantId  the tenant id
     * @return the map consisting of headers.
     */
    private Map<String, String> getHeaders(String accessKey, String tenantId) {
        // AccessKey is always put, and callers reject a null key first. TenantId is sent only when
        // it is non-null.
        Map<String, String> params = new HashMap<String, String>();
        params.put("Content-Type", "application/json");
        params.put("AccessKey", accessKey);
        if (tenantId != null) {
            params.put("TenantId", tenantId);
        }
        return params;
    }

    /**
     * Returns the ApiManagerHelper object.
     *
     * @return the instance
     */
    public static ApiManager getInstance() {
        return new ApiManagerHelper();
    }

    /**
     * Implementation for getNonce API calls.
     *
     * @param baseUrl                 the base url
     * @param accessKey               the access key
     * @param tenantId                the tenant id
     * @param androidId               the android id
     * @param apkPackageName          the apk package name
     * @param apkCertificateDigestSha the apk certificate digest sha
     * @return the nonce
     */
    @Override
    public ApiResponse<Nonce> getNonce(String baseUrl, String accessKey, String tenantId,
                                       String androidId, String apkPackageName,
                                       List<String> apkCertificateDigestSha) {
        // Every failure is caught below and logged, including these argument checks and network or
        // JSON errors. The caller then gets null instead of an exception, so null means no parsed
        // response was produced.
        try {
            if (accessKey == null) {
                throw new IllegalArgumentException("AccessKey should not be null");
            }
            if (androidId == null) {
                throw new IllegalArgumentException("Android Id should not be null");
            }
            if (apkPackageName == null) {
                throw new IllegalArgumentException("PackageName should not be null");
            }
            if (apkCertificateDigestSha == null) {
                throw new IllegalArgumentException("apkCertificateDigests should not be null");
            }

            // tenantId may be null; it only decides whether the TenantId header is sent. A null
            // baseUrl is rejected inside NetworkConnection.execute.
            String jsonString = ApiUtils.createGetNonceRequest(androidId, apkPackageName,
                    apkCertificateDigestSha);
            Map<String, String> headers = getHeaders(accessKey, tenantId);
            String response = mNetworkConnection.execute(baseUrl,
                    ApiConstants.ApiMethods.GET_NONCE, headers, jsonString);
            // A non-null result can still carry status false, for example when the body lacks
            // "status" or "nonce".
            return ApiUtils.parseGetNonceResponse(response);
        } catch (Exception e) {
            e.printStackTrace();
            RsaLogger.withCause(TAG, e);
        }
        return null;
    }

    /**
     * Implementation for validateSafetyNetResponse API calls.
     *
     * @param baseUrl     the base url
     * @param accessKey   the access key
     * @param tenantId    the tenant id
     * @param androidId   the android id
     * @param jwsResponse the jws response
     * @return the ApiResponse object.
     */
    @Override
    public ApiResponse<ValidateSafetynetResponse> validateSafetynetResponse(String baseUrl,
                                                                            String accessKey,
                                                                            String tenantId,
                                                                            String androidId,
                                                                            String jwsResponse) {
        // Same contract as getNonce: any exception, including a failed argument check, is logged
        // and turns into a null return.
        try {
            if (accessKey == null) {
                throw new IllegalArgumentException("AccessKey should not be null");
            }
            if (androidId == null) {
                throw new IllegalArgumentException("Android Id should not be null");
            }
            if (jwsResponse == null) {
                throw new IllegalArgumentException("JWS response should not be null");
            }

            String jsonString = ApiUtils.createValidateSafetynetResponseRequest(androidId,
                    jwsResponse);
            Map<String, String> headers = getHeaders(accessKey, tenantId);
            String response = mNetworkConnection.execute(baseUrl,
                    ApiConstants.ApiMethods.VALIDATE_SAFETYNET_RESPONSE, headers, jsonString);
            // The validation fields are filled whatever the returned status, so callers should
            // check isStatus() before trusting them.
            return ApiUtils.parseValidateSafetynetResponse(response);
        } catch (Exception e) {
            e.printStackTrace();
            RsaLogger.withCause(TAG, e);
        }
        return null;
    }
}
