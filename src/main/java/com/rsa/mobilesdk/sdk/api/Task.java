/*
 * Base class for backend calls. A subclass supplies call(), and run() executes it and passes the
 * result to the callback.
 */
package com.rsa.mobilesdk.sdk.api;

import com.rsa.mobilesdk.sdk.RsaLogger;

/**
 * One backend call run on an executor; the callback gets the response, or null when the call
 * failed.
 */
public abstract class Task<T> implements Runnable {

    private static final String TAG = "Task";

    public interface TaskCallback<T> {
        void onSuccess(ApiResponse<T> object);
    }

    private final TaskCallback<T> mCallback;

    protected Task(TaskCallback<T> callback) {
        mCallback = callback;
    }

    protected abstract ApiResponse<T> call();

    @Override
    public void run() {
        // Starts as null so that any Exception thrown by call() reaches the callback as a null
        // response. Errors that are not Exceptions propagate and skip the callback.
        ApiResponse<T> response = null;
        try {
            response = call();
        } catch (Exception e) {
            RsaLogger.withCause(TAG, e);
        }
        if (mCallback != null) {
            // onSuccess runs after a failure as well, and always on the thread that ran run().
            mCallback.onSuccess(response);
        }
    }
}
