/*
 * Task that passes the fields of a Nonce request to ApiManager.getNonce and returns that call's
 * response.
 */
package com.rsa.mobilesdk.sdk.api;

import com.rsa.mobilesdk.sdk.api.model.Nonce;

/**
 * Asks the validation backend for a nonce.
 */
public class TaskNonce extends Task<Nonce> {

    private final Nonce mRequest;

    public TaskNonce(Nonce request, TaskCallback<Nonce> callback) {
        super(callback);
        mRequest = request;
    }

    @Override
    protected ApiResponse<Nonce> call() {
        // A null request throws here, and Task.run turns the exception into a null response for
        // the callback.
        return ApiManagerHelper.getInstance().getNonce(mRequest.getUrl(), mRequest.getAccessKey(),
                mRequest.getTenantId(), mRequest.getAndroidId(), mRequest.getPackageName(),
                mRequest.getApkCertificateDigests());
    }
}
