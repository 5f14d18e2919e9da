/*
 * Contract for the two backend calls. TaskNonce and TaskValidateSafetynetResponse reach an
 * implementation through ApiManagerHelper.getInstance() and invoke these methods from call().
 */
package com.rsa.mobilesdk.sdk.api;

import com.rsa.mobilesdk.sdk.api.model.Nonce;
import com.rsa.mobilesdk.sdk.api.model.ValidateSafetynetResponse;

import java.util.List;

/**
 * Calls of the SafetyNet validation backend.
 */
public interface ApiManager {

    /**
     * Every argument is passed on each call rather than held by the implementation, so one
     * implementation can serve different base URLs and tenants.
     */
    ApiResponse<Nonce> getNonce(String baseUrl, String accessKey, String tenantId, String androidId,
                                String apkPackageName, List<String> apkCertificateDigestSha);

    ApiResponse<ValidateSafetynetResponse> validateSafetynetResponse(String baseUrl, String accessKey,
                                                                     String tenantId, String androidId,
                                                                     String jwsResponse);
}
