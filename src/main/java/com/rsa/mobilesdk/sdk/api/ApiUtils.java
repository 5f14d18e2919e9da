package com.rsa.mobilesdk.sdk.api;

import com.rsa.mobilesdk.sdk.api.model.Nonce;
import com.rsa.mobilesdk.sdk.api.model.ValidateSafetynetResponse;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers that build JSON request bodies and turn JSON response bodies into ApiResponse
 * objects.
 */
final class ApiUtils {

    /**
     * Create the requestparams required to make the getNonce API call.
     *
     * @param androidId               the android id.
     * @param apkPackageName          the package name.
     * @param apkCertificateDigestSha the list consisting of APK signature.
     * @return the get nonce request
     * @throws JSONException the json exception
     */
    static String createGetNonceRequest(String androidId, String apkPackageName,
                                        List<String> apkCertificateDigestSha) throws JSONException {

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("androidId", androidId);
        jsonObject.put("apkPackageName", apkPackageName);

        JSONArray jsonArray = new JSONArray();
        // Digests keep list order. An empty list gives an empty "apkCertificateDigests" array, and
        // a null list would throw, so callers reject null first.
        for (String key : apkCertificateDigestSha) {
            jsonArray.put(key);
        }
        jsonObject.put("apkCertificateDigests", jsonArray);
        return jsonObject.toString();
    }

    /**
     * Create requestParam required to validate safetynet response using backend server.
     *
     * @param androidId   the android id
     * @param jwsResponse the jws response
     * @return the validate safetynet response request
     * @throws JSONException the json exception
     */
    static String createValidateSafetynetResponseRequest(String androidId,
                                                         String jwsResponse) throws JSONException {

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("androidId", androidId);
        jsonObject.put("jwsResponse", jwsResponse);
        return jsonObject.toString();
    }

    /**
     * Parse common fields.
     *
     * @param apiResponse  the api response object.
     * @param jsonResponse the json response
     */
    private static void parseAndSetCommonFields(ApiResponse apiResponse, String jsonResponse) {
        // Failures here never throw. A null body, invalid JSON or a missing "status" sets status
        // false with an internal code and message, so callers branch on isStatus().
        if (jsonResponse != null) {
            try {
                JSONObject jsonObject = new JSONObject(jsonResponse);
                if (!jsonObject.has("status")) {
                    setCommonResponseProperties(apiResponse, false,
                            ApiConstants.InternalMessages.STATUS_NOT_AVAILABLE);
                    return;
                }
                // statusDescription and statusCode are copied only when present; otherwise they
                // keep the values of the new ApiResponse.
                apiResponse.setStatus(jsonObject.getBoolean("status"));
                if (jsonObject.has("statusDescription")) {
                    apiResponse.setStatusDescription(jsonObject.getString("statusDescription"));
                }
                if (jsonObject.has("statusCode")) {
                    apiResponse.setStatusCode(jsonObject.getInt("statusCode"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
                setCommonResponseProperties(apiResponse, false,
                        ApiConstants.InternalMessages.INVALID_JSON);
            }
        } else {
            setCommonResponseProperties(apiResponse, false,
                    ApiConstants.InternalMessages.INVALID_JSON);
        }
    }

    /**
     * Parse the get nonce response.
     *
     * @param jsonResponse the json response
     * @return the api response object
     * @throws JSONException the json exception
     */
    static ApiResponse<Nonce> parseGetNonceResponse(String jsonResponse) throws JSONException {
        ApiResponse<Nonce> apiResponse = new ApiResponse<Nonce>();
        parseAndSetCommonFields(apiResponse, jsonResponse);
        // Reparsing is only reached after status became true, which needs a body that already
        // parsed as JSON.
        if (apiResponse.isStatus()) {
            JSONObject jsonObject = new JSONObject(jsonResponse);
            // A JSON null is read back by getString as the text "null", so that text counts as a
            // missing nonce too.
            if (!jsonObject.has("nonce")
                    || jsonObject.getString("nonce") == null
                    || jsonObject.getString("nonce").equals("null")) {
                setCommonResponseProperties(apiResponse, false,
                        ApiConstants.InternalMessages.NONCE_NOT_AVAILABLE);
            } else {
                Nonce nonce = new Nonce(jsonObject.getString("nonce"));
                apiResponse.setResponse(nonce);
            }
        }
        return apiResponse;
    }

    /**
     * Parse validate safetynet response.
     *
     * @param jsonResponse the json response
     * @return the api response object
     * @throws JSONException the json exception
     */
    static ApiResponse<ValidateSafetynetResponse> parseValidateSafetynetResponse(
            String jsonResponse) throws JSONException {
        ApiResponse<ValidateSafetynetResponse> apiResponse =
                new ApiResponse<ValidateSafetynetResponse>();
        // The payload is read whatever the status. A null or non-JSON body makes the next line
        // throw JSONException, which propagates to the caller.
        parseAndSetCommonFields(apiResponse, jsonResponse);

        JSONObject jsonObject = new JSONObject(jsonResponse);
        // Absent fields get fixed defaults: -1 for responseValidation and empty strings for
        // ctsProfileMatch and basicIntegrity.
        int responseValidation = -1;
        if (jsonObject.has("responseValidation")) {
            responseValidation = jsonObject.getInt("responseValidation");
        }
        String ctsProfileMatch = "";
        if (jsonObject.has("ctsProfileMatch")) {
            ctsProfileMatch = jsonObject.getString("ctsProfileMatch");
        }
        String basicIntegrity = "";
        if (jsonObject.has("basicIntegrity")) {
            basicIntegrity = jsonObject.getString("basicIntegrity");
        }
        ValidateSafetynetResponse validateSafetynetResponse = new ValidateSafetynetResponse(
                responseValidation, ctsProfileMatch, basicIntegrity);
        apiResponse.setResponse(validateSafetynetResponse);
        return apiResponse;
    }

    /**
     * Sets common response properties.
     *
     * @param apiResponse the api response
     * @param status      the status
     * @param messages    the messages
     */
    private static void setCommonResponseProperties(ApiResponse apiResponse, boolean status,
                                                    ApiConstants.InternalMessages messages) {
        // Status, code and description are overwritten together, so all three match the chosen
        // internal message.
        apiResponse.setStatus(status);
        apiResponse.setStatusCode(messages.getCode());
        apiResponse.setStatusDescription(messages.getMessage());
    }

    /**
     * Instantiates a new Api utils.
     */
    private ApiUtils() {

    }
}
