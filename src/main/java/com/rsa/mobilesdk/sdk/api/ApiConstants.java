/*
 * Constant tables for the backend client. They hold each backend call's path segment and HTTP
 * verb, plus the codes and messages the SDK reports for responses it cannot use. The enums hold
 * values only, and the private constructor stops instantiation.
 */
package com.rsa.mobilesdk.sdk.api;

/**
 * Backend methods and the SDK's own status messages.
 */
public final class ApiConstants {

    private ApiConstants() {
    }

    /**
     * Path (appended to the base URL) and HTTP method of each backend call. Both send a JSON
     * body, so both are POST.
     */
    public enum ApiMethods {
        /**
         * getMethodName gives the segment appended to the base URL and getMethodType gives the
         * verb. Adding a backend call means adding a constant here with both values.
         */
        GET_NONCE("getNonce", "POST"),
        VALIDATE_SAFETYNET_RESPONSE("validateSafetynetResponse", "POST");

        private final String methodName;
        private final String methodType;

        ApiMethods(String methodName, String methodType) {
            this.methodName = methodName;
            this.methodType = methodType;
        }

        public String getMethodName() {
            return methodName;
        }

        public String getMethodType() {
            return methodType;
        }
    }

    /**
     * Statuses the SDK sets itself when a response can't be used.
     */
    public enum InternalMessages {
        /**
         * The codes are negative and distinct, one for each way a response can be unusable: it is
         * not JSON, it has no status, or it has no nonce.
         */
        INVALID_JSON(-1001, "Invalid JSON response"),
        STATUS_NOT_AVAILABLE(-1002, "Status not available in response"),
        NONCE_NOT_AVAILABLE(-1003, "Nonce not available in response");

        private final int code;
        private final String message;

        InternalMessages(int code, String message) {
            this.code = code;
            this.message = message;
        }

        public int getCode() {
            return code;
        }

        public String getMessage() {
            return message;
        }
    }
}
