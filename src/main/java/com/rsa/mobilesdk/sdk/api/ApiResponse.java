/*
 * Mutable holder that an ApiManager implementation fills with the backend's status flag, code and
 * description, plus the typed response body. Callers read it back through isStatus and
 * getResponse.
 */
package com.rsa.mobilesdk.sdk.api;

/**
 * The backend's status fields and the parsed response object.
 */
public class ApiResponse<T> {

    /**
     * All fields default to false, 0 and null until the setters run, so an unfilled response reads
     * as failed with no body.
     */
    private boolean status;
    private int statusCode;
    private String statusDescription;
    private T response;

    public boolean isStatus() {
        return status;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public void setStatusDescription(String statusDescription) {
        this.statusDescription = statusDescription;
    }

    public T getResponse() {
        return response;
    }

    public void setResponse(T response) {
        this.response = response;
    }
}
