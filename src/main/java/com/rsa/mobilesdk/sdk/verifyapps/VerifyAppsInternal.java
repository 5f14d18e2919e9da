/*
 * Wraps the SafetyNet client to enable Verify Apps, check whether it is on, and list harmful apps,
 * handing each outcome to a caller's listener. Every service method follows the same path: make
 * sure a client exists, reporting a dependency or client error straight to the listener if not,
 * then start the SafetyNet task and translate its outcome inside the task's completion callback.
 * Outcomes are built by stamping a status, code and message from VerifyAppsMessages onto an
 * internal result object, which is then set on the public response. The client field is the shared
 * state: releaseResources clears it and the next service call rebuilds it from the weakly held
 * context.
 */
package com.rsa.mobilesdk.sdk.verifyapps;

import android.content.Context;

import com.google.android.gms.safetynet.SafetyNet;
import com.google.android.gms.safetynet.SafetyNetApi;
import com.google.android.gms.safetynet.SafetyNetClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.rsa.mobilesdk.sdk.RsaLogger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Verify Apps service enables app developers to check that Verify Apps is enabled on a user's device,
 * to enable Verify Apps, and to list harmful apps installed on the device
 */

public class VerifyAppsInternal implements IVerifyApps {
    private static final String TAG = "VerifyAppsInternal";
    /**
     * Set by the constructor, cleared by releaseResources and rebuilt on demand by each service
     * method; null here means either a release or a failed rebuild.
     */
    private SafetyNetClient mSafetyNetClient;
    /**
     * Held weakly so this object does not keep the context alive; once the context is collected
     * the client can no longer be rebuilt, and calls after a release report
     * SAFETY_NET_CLIENT_ERROR.
     */
    private WeakReference<Context> mRefContext;


    /**
     * Fails fast instead of deferring errors to callbacks: a null context throws
     * IllegalArgumentException, and any Throwable from getClient becomes IllegalStateException,
     * catching Throwable rather than Exception because a missing library class surfaces as an
     * Error.
     */
    private VerifyAppsInternal(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Context should not be null");
        }

        mRefContext = new WeakReference<>(context);

        // Try to get SafetyNetClient; fails if the SafetyNet dependency is missing.
        try {
            mSafetyNetClient = SafetyNet.getClient(context);
        } catch (Throwable t) {
            throw new IllegalStateException("SafetyNet dependency is missing");
        }
    }

    /**
     * Returns a new instance of the IVerifyApps class.
     *
     * @param context is for checking and getting client
     */
    public static IVerifyApps getInstance(Context context) {
        // Creates a fresh object on every call, so each caller gets its own client and context
        // reference and a release on one does not affect another.
        return new VerifyAppsInternal(context);
    }

    /**
     * Process the safety net HarmfulAppsList and create a local List
     *
     * @param harmfulAppsList is the List in safety net
     * @return SafetyNetHarmfulAppsList
     */
    private List<HarmfulAppsData> processSafetyNetHarmfulAppsList(final List<com.google.android.gms.safetynet.HarmfulAppsData> harmfulAppsList) {
        // A null input yields this empty list rather than null, so the harmful-apps result always
        // receives a list.
        final List<HarmfulAppsData> safetyNetHarmfulAppsList = new ArrayList<>();

        if (harmfulAppsList == null) {
            return safetyNetHarmfulAppsList;
        }

        for (com.google.android.gms.safetynet.HarmfulAppsData harmfulAppsData : harmfulAppsList) {
            // Copies the package name, SHA-256 digest and category of each entry, in input order,
            // into the local HarmfulAppsData type.
            safetyNetHarmfulAppsList.add(new HarmfulAppsData(harmfulAppsData.apkPackageName, harmfulAppsData.apkSha256, harmfulAppsData.apkCategory));
        }

        return safetyNetHarmfulAppsList;
    }


    /**
     * Calls through verify apps client to enable the service.
     *
     * @param listener VerifyAppsResponse listener
     */
    @Override
    public void enableVerifyApps(final VerifyAppsApi.OnCompleteListener<VerifyAppsApi.VerifyAppsResponse> listener) {

        // The listener is held until the task finishes, so an inline listener still gets the result.
        final AtomicReference<VerifyAppsApi.OnCompleteListener<VerifyAppsApi.VerifyAppsResponse>> refListener = new AtomicReference<>(listener);
        // Filled in by whichever path finishes the call and then attached to verifyAppsResponse,
        // the object the listener receives.
        final VerifyAppsResponseInternal verifyAppsResult = new VerifyAppsResponseInternal();
        final VerifyAppsApi.VerifyAppsResponse verifyAppsResponse = new VerifyAppsApi.VerifyAppsResponse();

        // Create SafetyNetClient if does not exist
        try {
            // Rebuilds the client only after releaseResources cleared it and only while the
            // context is still alive; otherwise the null check below reports the failure.
            if (mSafetyNetClient == null && mRefContext != null && mRefContext.get() != null) {
                mSafetyNetClient = SafetyNet.getClient(mRefContext.get());
            }
        } catch (Throwable t) {
            // Reached when getClient throws, for example because the SafetyNet library is absent;
            // the listener is called synchronously, before this method returns.
            verifyAppsResponse.setResult(getVerifyAppsResult(verifyAppsResult, VerifyAppsMessages.SAFETY_NET_DEPENDENCY_MISSING));
            if (refListener.get() != null) {
                refListener.get().onComplete(verifyAppsResponse);
            }
            return;
        }

        // Covers a collected context: no client could be rebuilt, so the listener gets
        // SAFETY_NET_CLIENT_ERROR without any task being started.
        if (mSafetyNetClient == null) {
            verifyAppsResponse.setResult(getVerifyAppsResult(verifyAppsResult, VerifyAppsMessages.SAFETY_NET_CLIENT_ERROR));
            if (refListener.get() != null) {
                refListener.get().onComplete(verifyAppsResponse);
            }
            return;
        }

        // Asynchronous: this method returns at once and the listener is called from the completion
        // callback.
        Task<SafetyNetApi.VerifyAppsUserResponse> task = mSafetyNetClient.enableVerifyApps();

        task.addOnCompleteListener(new OnCompleteListener<SafetyNetApi.VerifyAppsUserResponse>() {

            @Override
            public void onComplete(Task<SafetyNetApi.VerifyAppsUserResponse> task) {

                try {
                    // getResult is read only after isSuccessful, since on a failed task it would
                    // throw; a successful task reporting enabled sets verifyAppsEnabled true with
                    // SUCCESS status.
                    if (task.isSuccessful()) {
                        SafetyNetApi.VerifyAppsUserResponse response = task.getResult();
                        verifyAppsResult.setVerifyAppsEnabled(response.isVerifyAppsEnabled());
                        verifyAppsResponse.setResult(getVerifyAppsResult(verifyAppsResult, VerifyAppsMessages.SUCCESS));
                    } else {
                        // A failed task leaves verifyAppsEnabled at whatever the new result object
                        // defaults to and marks the status GENERAL_ERROR_VERIFY_APPS.
                        verifyAppsResponse.setResult(getVerifyAppsResult(verifyAppsResult, VerifyAppsMessages.GENERAL_ERROR_VERIFY_APPS));
                    }
                } catch (Exception ex) {
                    // Any exception while reading the result, such as a null response, is logged
                    // and reported as GENERAL_ERROR instead of escaping the callback.
                    RsaLogger.withCause(TAG, ex);
                    verifyAppsResponse.setResult(getVerifyAppsResult(verifyAppsResult, VerifyAppsMessages.GENERAL_ERROR));
                }

                // Runs after all three branches, so the listener hears about failures as well as
                // successes; a null listener simply gets nothing.
                if (refListener.get() != null) {
                    refListener.get().onComplete(verifyAppsResponse);
                }
            }
        });
    }

    /**
     * Mutates and returns the object passed in, creating one only when given null, so the same
     * result instance carries both the data set earlier and the status stamped here.
     */
    HarmfulAppsResponseInternal getHarmfulAppsResult(HarmfulAppsResponseInternal harmfulAppsResult, VerifyAppsMessages verifyAppsMessages) {
        if (harmfulAppsResult == null) {
            harmfulAppsResult = new HarmfulAppsResponseInternal();
        }
        harmfulAppsResult.setStatus(verifyAppsMessages.getStatus(), verifyAppsMessages.getCode(), verifyAppsMessages.getMessage());
        return harmfulAppsResult;
    }

    /**
     * Same contract as getHarmfulAppsResult for the Verify Apps result; for SUCCESS it copies that
     * constant's status, code and message onto the result.
     */
    VerifyAppsResponseInternal getVerifyAppsResult(VerifyAppsResponseInternal verifyAppsResult, VerifyAppsMessages verifyAppsMessages) {
        if (verifyAppsResult == null) {
            verifyAppsResult = new VerifyAppsResponseInternal();
        }
        verifyAppsResult.setStatus(verifyAppsMessages.getStatus(), verifyAppsMessages.getCode(), verifyAppsMessages.getMessage());
        return verifyAppsResult;
    }

    /**
     * Calls through verify apps client to check if service is enabled.
     *
     * @param listener VerifyAppsResponse listener
     */

    @Override
    public void isVerifyAppsEnabled(final VerifyAppsApi.OnCompleteListener<VerifyAppsApi.VerifyAppsResponse> listener) {
        // Same steps and error mapping as enableVerifyApps; only the SafetyNet call differs.
        final AtomicReference<VerifyAppsApi.OnCompleteListener<VerifyAppsApi.VerifyAppsResponse>> refListener = new AtomicReference<>(listener);
        final VerifyAppsResponseInternal verifyAppsResult = new VerifyAppsResponseInternal();
        final VerifyAppsApi.VerifyAppsResponse verifyAppsResponse = new VerifyAppsApi.VerifyAppsResponse();

        // Create SafetyNetClient if does not exist
        try {
            if (mSafetyNetClient == null && mRefContext != null && mRefContext.get() != null) {
                mSafetyNetClient = SafetyNet.getClient(mRefContext.get());
            }
        } catch (Throwable t) {
            verifyAppsResponse.setResult(getVerifyAppsResult(verifyAppsResult, VerifyAppsMessages.SAFETY_NET_DEPENDENCY_MISSING));
            if (refListener.get() != null) {
                refListener.get().onComplete(verifyAppsResponse);
            }
            return;
        }

        if (mSafetyNetClient == null) {
            verifyAppsResponse.setResult(getVerifyAppsResult(verifyAppsResult, VerifyAppsMessages.SAFETY_NET_CLIENT_ERROR));
            if (refListener.get() != null) {
                refListener.get().onComplete(verifyAppsResponse);
            }
            return;
        }

        // Starts the query task; as in the enable path, the outcome arrives only in the callback
        // below.
        Task<SafetyNetApi.VerifyAppsUserResponse> task = mSafetyNetClient.isVerifyAppsEnabled();
        task.addOnCompleteListener(new OnCompleteListener<SafetyNetApi.VerifyAppsUserResponse>() {
            @Override
            public void onComplete(Task<SafetyNetApi.VerifyAppsUserResponse> task) {
                try {
                    if (task.isSuccessful()) {
                        SafetyNetApi.VerifyAppsUserResponse response = task.getResult();
                        verifyAppsResult.setVerifyAppsEnabled(response.isVerifyAppsEnabled());
                        verifyAppsResponse.setResult(getVerifyAppsResult(verifyAppsResult, VerifyAppsMessages.SUCCESS));
                    } else {
                        verifyAppsResponse.setResult(getVerifyAppsResult(verifyAppsResult, VerifyAppsMessages.GENERAL_ERROR_VERIFY_APPS));
                    }
                } catch (Exception ex) {
                    RsaLogger.withCause(TAG, ex);
                    verifyAppsResponse.setResult(getVerifyAppsResult(verifyAppsResult, VerifyAppsMessages.GENERAL_ERROR));
                }

                if (refListener.get() != null) {
                    refListener.get().onComplete(verifyAppsResponse);
                }
            }
        });
    }

    /**
     * Calls through verify apps client to list harmful apps.
     *
     * @param listener HarmfulAppsResponse listener
     */

    @Override
    public void listHarmfulApps(final VerifyAppsApi.OnCompleteListener<VerifyAppsApi.HarmfulAppsResponse> listener) {
        // Follows the same client check and callback pattern as the Verify Apps methods but fills
        // a HarmfulAppsResponseInternal with the converted app list.
        final AtomicReference<VerifyAppsApi.OnCompleteListener<VerifyAppsApi.HarmfulAppsResponse>> refListener = new AtomicReference<>(listener);
        final HarmfulAppsResponseInternal harmfulAppsResult = new HarmfulAppsResponseInternal();
        final VerifyAppsApi.HarmfulAppsResponse harmfulAppsResponse = new VerifyAppsApi.HarmfulAppsResponse();

        // Create SafetyNetClient if does not exist
        try {
            if (mSafetyNetClient == null && mRefContext != null && mRefContext.get() != null) {
                mSafetyNetClient = SafetyNet.getClient(mRefContext.get());
            }
        } catch (Throwable t) {
            harmfulAppsResponse.setResult(getHarmfulAppsResult(harmfulAppsResult, VerifyAppsMessages.SAFETY_NET_DEPENDENCY_MISSING));
            if (refListener.get() != null) {
                refListener.get().onComplete(harmfulAppsResponse);
            }
            return;
        }

        if (mSafetyNetClient == null) {
            harmfulAppsResponse.setResult(getHarmfulAppsResult(harmfulAppsResult, VerifyAppsMessages.SAFETY_NET_CLIENT_ERROR));
            if (refListener.get() != null) {
                refListener.get().onComplete(harmfulAppsResponse);
            }
            return;
        }

        Task<SafetyNetApi.HarmfulAppsResponse> task = mSafetyNetClient.listHarmfulApps();
        task.addOnCompleteListener(new OnCompleteListener<SafetyNetApi.HarmfulAppsResponse>() {
            @Override
            public void onComplete(Task<SafetyNetApi.HarmfulAppsResponse> task) {
                try {
                    if (task.isSuccessful()) {
                        // The list can be null; the count is logged only when it is not, and the
                        // conversion below turns null into an empty list, while three entries
                        // would log "List of harmful apps:3".
                        List<com.google.android.gms.safetynet.HarmfulAppsData> harmfulAppsList = task.getResult().getHarmfulAppsList();
                        if (harmfulAppsList != null) {
                            RsaLogger.log(TAG, "List of harmful apps:" + harmfulAppsList.size());
                        }
                        List<HarmfulAppsData> localHarmfulAppsList = processSafetyNetHarmfulAppsList(harmfulAppsList);
                        // Set before the status, so a SUCCESS response always carries a list,
                        // empty when none were reported.
                        harmfulAppsResult.setHarmfulAppsDataList(localHarmfulAppsList);
                        harmfulAppsResponse.setResult(getHarmfulAppsResult(harmfulAppsResult, VerifyAppsMessages.SUCCESS));
                    } else {
                        // On failure no list is set, so the result keeps whatever list it had when
                        // created.
                        harmfulAppsResponse.setResult(getHarmfulAppsResult(harmfulAppsResult, VerifyAppsMessages.GENERAL_ERROR_VERIFY_APPS));
                    }
                } catch (Exception ex) {
                    RsaLogger.withCause(TAG, ex);
                    harmfulAppsResponse.setResult(getHarmfulAppsResult(harmfulAppsResult, VerifyAppsMessages.GENERAL_ERROR));
                }

                // Called on every completed outcome, after the result has been attached to the
                // response.
                if (refListener.get() != null) {
                    refListener.get().onComplete(harmfulAppsResponse);
                }


            }
        });
    }

    /**
     * Releases the SafetyNet client held by this object.  It is created again
     * from the context on the next call to any of the services.
     */

    @Override
    public void releaseResources() {
        // Only the client is dropped; the context reference stays, so a later service call can
        // rebuild the client while the context lives.
        RsaLogger.log(TAG, "releaseResources()");
        mSafetyNetClient = null;
    }
}
