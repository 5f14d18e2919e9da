/*
 * Task that passes the fields of a ValidateSafetynetRequest to
 * ApiManager.validateSafetynetResponse, in the order that method declares them, and returns its
 * response.
 */
package com.rsa.mobilesdk.sdk.api;

import com.rsa.mobilesdk.sdk.api.model.ValidateSafetynetRequest;
import com.rsa.mobilesdk.sdk.api.model.ValidateSafetynetResponse;

/**
 * Sends the attestation (JWS) to the validation backend.
 */
public class TaskValidateSafetynetResponse extends Task<ValidateSafetynetResponse> {

    /**
     * Read only when the executor runs the task. A null request makes call() throw, and the
     * callback then receives null.
     */
    private final ValidateSafetynetRequest mRequest;

    public TaskValidateSafetynetResponse(ValidateSafetynetRequest request,
                                         TaskCallback<ValidateSafetynetResponse> callback) {
        super(callback);
        mRequest = request;
    }

    @Override
    protected ApiResponse<ValidateSafetynetResponse> call() {
        return ApiManagerHelper.getInstance().validateSafetynetResponse(mRequest.getUrl(),
                mRequest.getAccessKey(), mRequest.getTenantId(), mRequest.getAndroidId(),
                mRequest.getJwsResponse());
    }
}
