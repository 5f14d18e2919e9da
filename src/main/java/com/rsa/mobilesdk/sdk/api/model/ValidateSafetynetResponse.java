/*
 * Immutable result of the validation call as the SDK exposes it to callers.
 */
package com.rsa.mobilesdk.sdk.api.model;

public class ValidateSafetynetResponse {

    /**
     * responseValidation is an int, while the two integrity verdicts are kept as strings. The
     * constructor stores all three without checks or conversion.
     */
    private final int responseValidation;
    private final String ctsProfileMatch;
    private final String basicIntegrity;

    public ValidateSafetynetResponse(int responseValidation, String ctsProfileMatch, String basicIntegrity) {
        this.responseValidation = responseValidation;
        this.ctsProfileMatch = ctsProfileMatch;
        this.basicIntegrity = basicIntegrity;
    }

    public int getResponseValidation() {
        return responseValidation;
    }

    public String getCtsProfileMatch() {
        return ctsProfileMatch;
    }

    public String getBasicIntegrity() {
        return basicIntegrity;
    }
}
