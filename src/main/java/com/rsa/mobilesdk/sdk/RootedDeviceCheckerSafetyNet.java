/*
 * Runs a SafetyNet attestation and turns its verdict into rooted and emulator flags on a
 * DeviceInfoAssigner. execute picks one of two paths. With server validation on, it submits a
 * nonce request on the executor, and callbackGetNonce then calls attest with the returned nonce.
 * Otherwise it builds a local nonce and calls attest directly. The attestation success callback
 * stores the JWS and either sends it to the server for checking or decodes its payload locally.
 * Attestation failures start the exponential backoff, whose onDelayComplete retries;
 * releaseResources stops the backoff and the executor.
 */
package com.rsa.mobilesdk.sdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Base64;

import com.google.android.gms.safetynet.SafetyNet;
import com.google.android.gms.safetynet.SafetyNetApi;
import com.google.android.gms.safetynet.SafetyNetClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.rsa.mobilesdk.sdk.api.ApiResponse;
import com.rsa.mobilesdk.sdk.api.Task;
import com.rsa.mobilesdk.sdk.api.TaskNonce;
import com.rsa.mobilesdk.sdk.api.TaskValidateSafetynetResponse;
import com.rsa.mobilesdk.sdk.api.model.Nonce;
import com.rsa.mobilesdk.sdk.api.model.ValidateSafetynetRequest;
import com.rsa.mobilesdk.sdk.api.model.ValidateSafetynetResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

class RootedDeviceCheckerSafetyNet implements OnSuccessListener<SafetyNetApi.AttestationResponse>, OnFailureListener, ExponentialBackoff.BackoffNotifier {

    private static final String TAG = "SafetyNetCheck";

    private Context mContext;
    private String mSafetyNetApiKey;
    private SafetyNetClient mSafetyNetClient;
    /**
     * Kept after the first server nonce arrives so that backoff retries can attest again with the
     * same nonce instead of asking the server for a new one.
     */
    private byte[] mServerNonce;
    /**
     * Holds the last JWS so the local decode fallback can still use it when server validation of
     * that JWS fails.
     */
    private String mJwsResponse;
    /**
     * Held weakly so this checker does not keep the result target alive; every write first checks
     * that get() is non-null, and results are dropped once it has been collected.
     */
    private WeakReference<DeviceInfoAssigner> mDeviceInfoWeakReference;

    private final ExponentialBackoff mExponentialBackoff;
    private ExecutorService mExecutorService;

    private String mSafetyNetServerValidationUrl;
    private String mSafetyNetServerValidationAccessKey;
    private boolean mSafetyNetServerValidationFallback;
    private String mTenantId;
    private boolean mDoServerValidation;

    private String mAndroidId;
    private String mPackageName;
    private List<String> mApkCertificateDigests;

    private RootedDeviceCheckerSafetyNet(Context context, String apiKey, String serverValidationUrl, String serverValidationAccessKey, boolean serverValidationFallback, String tenantId, DeviceInfoAssigner deviceInfo) {
        this.mContext = context;
        this.mSafetyNetApiKey = apiKey;
        this.mSafetyNetServerValidationUrl = serverValidationUrl;
        this.mSafetyNetServerValidationAccessKey = serverValidationAccessKey;
        this.mSafetyNetServerValidationFallback = serverValidationFallback;
        this.mTenantId = tenantId;
        this.mDeviceInfoWeakReference = new WeakReference<>(deviceInfo);

        if (mSafetyNetServerValidationUrl != null) {
            mSafetyNetServerValidationUrl = mSafetyNetServerValidationUrl.trim();
        }

        if (mSafetyNetServerValidationAccessKey != null) {
            mSafetyNetServerValidationAccessKey = mSafetyNetServerValidationAccessKey.trim();
        }

        if (mTenantId != null) {
            mTenantId = mTenantId.trim();
        }

        // Server validation turns on if any one of the three settings is non-null, even if it is
        // empty after trimming. For example, a tenant id of "abc" with a null URL and key still
        // enables it.
        this.mDoServerValidation = (mSafetyNetServerValidationUrl != null || mSafetyNetServerValidationAccessKey != null || mTenantId != null);

        mExponentialBackoff = new ExponentialBackoff(this);
        mExponentialBackoff.reset();

        // Create a fixed thread pool
        mExecutorService = Executors.newFixedThreadPool(2);

        // These request fields are filled only in server mode and stay null otherwise. The access
        // key and tenant id are replaced by their converted forms after trimming, so every request
        // carries the converted values.
        if (mDoServerValidation) {
            mSafetyNetServerValidationAccessKey = Utils.convertToBase64(mSafetyNetServerValidationAccessKey);
            mTenantId = Utils.convertToBase64(mTenantId);
            mAndroidId = Utils.hashSha256(Utils.getAndroidId(mContext));
            mPackageName = mContext.getPackageName();
            mApkCertificateDigests = Utils.getApkCertificateDigests(mContext);
        }
    }

    /**
     * The client is created once and reused across retries; this object receives both success and
     * failure. A Throwable thrown here is only logged and schedules no backoff, so the check ends
     * without a result.
     */
    private void callSafetyNetAttest(byte[] nonce) {
        try {
            if (mSafetyNetClient == null) {
                mSafetyNetClient = SafetyNet.getClient(mContext);
            }
            mSafetyNetClient.attest(nonce, mSafetyNetApiKey)
                    .addOnSuccessListener(this)
                    .addOnFailureListener(this);
        } catch (Throwable th) {
            RsaLogger.log(TAG, "Exception while creating SafetyNetClient instance");
        }
    }

    /**
     * Decodes the payload segment of the SafetyNet JSON Web Signature (JWS) response
     *
     * @param safetynetResponse Original GSN response
     */
    private void decodeSafetynetPayload(String safetynetResponse) {
        // A null JWS leaves the device info untouched.
        if (safetynetResponse == null) {
            return;
        }

        try {
            final String[] jwsParts = safetynetResponse.split("\\.");
            // Only a three-part header.payload.signature string is read; any other shape is logged
            // and ignored.
            if (jwsParts.length == 3) {
                final String payloadDetail = jwsParts[1];

                // The payload is base64url text and is turned into a String with the platform
                // default charset.
                String decodedSafetynetResponse = new String(Base64.decode(payloadDetail, Base64.URL_SAFE));
                RsaLogger.log(TAG, "Decoded safetynet response=" + decodedSafetynetResponse);

                JSONObject result = new JSONObject(decodedSafetynetResponse);

                // A missing field counts as passing, so only a payload that explicitly reports
                // false for both marks the device.
                boolean basicIntegrity = true, ctsProfileMatch = true; // Both are true by default
                if (result.has("basicIntegrity")) {
                    basicIntegrity = result.getBoolean("basicIntegrity");
                }
                if (result.has("ctsProfileMatch")) {
                    ctsProfileMatch = result.getBoolean("ctsProfileMatch");
                }

                RsaLogger.log(TAG, "GSN = basicIntegrity=" + basicIntegrity + ":ctsProfileMatch=" + ctsProfileMatch);
                // Only true is ever written, so a passing result never clears a flag set by an
                // earlier check.
                if (!ctsProfileMatch && !basicIntegrity) {
                    if (mDeviceInfoWeakReference != null && mDeviceInfoWeakReference.get() != null) {
                        mDeviceInfoWeakReference.get().setSafetyNetResult(true);
                    }
                }

            } else {
                RsaLogger.log(TAG, "The safety net response could not be decoded");
            }
        } catch (Exception e1) {
            RsaLogger.log(TAG, "Exception while reading the SafetyNet success response");
        }
    }

    /**
     * Builds a new, uncached instance on every call; the DeviceInfo is stored only through the
     * weak reference.
     */
    static RootedDeviceCheckerSafetyNet getInstance(Context context, String apiKey, String serverValidationUrl, String serverValidationAccessKey, boolean serverValidationFallback, String tenantId, DeviceInfo deviceInfo) {
        return new RootedDeviceCheckerSafetyNet(context, apiKey, serverValidationUrl, serverValidationAccessKey, serverValidationFallback, tenantId, deviceInfo);
    }

    private String getLocalNonceData() {
        // The timestamp makes each local nonce text differ; getRequestNonce adds a random prefix.
        return "Safety Net Sample: " + System.currentTimeMillis();
    }

    @SuppressLint("HardwareIds")
    private void getNonceFromServer() {
        Nonce request = new Nonce(mSafetyNetServerValidationUrl, mSafetyNetServerValidationAccessKey, mTenantId, mAndroidId, mPackageName, mApkCertificateDigests);
        TaskNonce requestNonceTask = new TaskNonce(request, callbackGetNonce);
        // After releaseResources has shut the executor down, the request is silently dropped and
        // the check never reaches attest.
        if (mExecutorService != null && !mExecutorService.isShutdown()) {
            mExecutorService.submit(requestNonceTask);
        }
    }

    private Task.TaskCallback<Nonce> callbackGetNonce = new Task.TaskCallback<Nonce>() {

        @Override
        public void onSuccess(ApiResponse<Nonce> object) {
            // A failed or missing response turns server validation off for the rest of this
            // instance's life. With fallback it attests with a local nonce; without it the check
            // ends here with no result.
            if (object == null || !object.isStatus()) {
                mDoServerValidation = false;

                if (mSafetyNetServerValidationFallback) {
                    String rawRequest = getLocalNonceData();
                    byte[] nonce = getRequestNonce(rawRequest);
                    callSafetyNetAttest(nonce);
                }
            } else {
                Nonce response = object.getResponse();
                // A successful response without a nonce ends the check silently.
                if (response != null && response.getNonce() != null) {
                    // The nonce arrives as standard Base64 text; the decoded bytes are stored for
                    // reuse on retries.
                    mServerNonce = Base64.decode(response.getNonce(), Base64.DEFAULT);
                    RootedDeviceCheckerSafetyNet.this.callSafetyNetAttest(mServerNonce);
                }
            }
        }
    };

    /**
     * The result is 24 random bytes followed by the data bytes in the platform default charset.
     * For example, a 32-character text gives a 56-byte nonce.
     */
    private byte[] getRequestNonce(String data) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] nonce = new byte[24];
        new SecureRandom().nextBytes(nonce);

        try {
            bytes.write(nonce);
            bytes.write(data.getBytes());
        } catch (IOException e) {
            return null;
        }

        return bytes.toByteArray();
    }

    private void validateSafetynetResponseServer(String jwsResponse) {
        // Sends the JWS along with the same converted identifiers that were used for the nonce
        // request.
        ValidateSafetynetRequest request = new ValidateSafetynetRequest(mSafetyNetServerValidationUrl, mSafetyNetServerValidationAccessKey, mTenantId, mAndroidId, jwsResponse);
        TaskValidateSafetynetResponse validateResponseTask = new TaskValidateSafetynetResponse(request, callbackValidateSafetynetResponse);
        if (mExecutorService != null && !mExecutorService.isShutdown()) {
            mExecutorService.submit(validateResponseTask);
        }
    }

    private Task.TaskCallback<ValidateSafetynetResponse> callbackValidateSafetynetResponse = new Task.TaskCallback<ValidateSafetynetResponse>() {
        @Override
        public void onSuccess(ApiResponse<ValidateSafetynetResponse> object) {
            // A missing response turns server validation off. With fallback, the stored JWS is
            // decoded locally instead.
            if (object == null || object.getResponse() == null) {
                mDoServerValidation = false;

                if (mSafetyNetServerValidationFallback) {
                    decodeSafetynetPayload(mJwsResponse);
                }
            } else {
                int validationVector = object.getResponse().getResponseValidation();
                String ctsProfileMatch = object.getResponse().getCtsProfileMatch();
                String basicIntegrity = object.getResponse().getBasicIntegrity();
                RsaLogger.log(TAG, "GSN validation from server = basicIntegrity=" + basicIntegrity + ": ctsProfileMatch=" + ctsProfileMatch + " responseValidation=" + validationVector);
                /*
                 * Converts the response validation from decimal to a 6 bit array
                 */
                Boolean[] bits = new Boolean[]{false, false, false, false, false, false};
                // Values outside 1..63 leave all six bits false. Example: 6 is binary 110, so the
                // loop sets bits[0]=false, bits[1]=true and bits[2]=true. After the reverse the
                // array is [false,false,false,true,true,false].
                if (validationVector > 0 && validationVector <= 63) {

                    int index = 0;
                    while (validationVector > 0) {
                        int b = validationVector % 2; //get remainder for a base 2 number
                        if (index <= 5) {
                            bits[index] = b == 1; //1 if bit is on
                        }
                        validationVector = validationVector / 2; //get the quotient for a base 2 number
                        index++;
                    }

                    // Arrays.asList is a view over the array, so the reverse reorders bits in
                    // place; bits[5] becomes the least significant bit and bits[4] the next.
                    Collections.reverse(Arrays.asList(bits));
                }

                RsaLogger.log(TAG, "Bits=" + Arrays.toString(bits));

                boolean isRooted = false;

                /*
                 * The device is determined to be rooted if both CTS profile and basic integrity comparisons fail
                 */
                if (ctsProfileMatch != null && ctsProfileMatch.trim().equalsIgnoreCase("false")
                        && basicIntegrity != null && basicIntegrity.trim().equalsIgnoreCase("false")) {
                    // Both strings are compared case-insensitively after trimming; a null value or
                    // any other text counts as not failed.
                    isRooted = true;

                    /*
                     * Emulators are also detected by the same failed comparisons
                     */
                    if (mDeviceInfoWeakReference != null && mDeviceInfoWeakReference.get() != null) {
                        mDeviceInfoWeakReference.get().setSafetyNetEmulatorDetectResult(true);
                    }
                }

                /*
                 * The device is also determined to be rooted if basic integrity comparison fails and
                 * one of the two lowest bits of the validation vector is set
                 */
                if (!isRooted && (basicIntegrity != null && basicIntegrity.trim().equalsIgnoreCase("false"))) {
                    // With basicIntegrity "false", a vector of 1 (bits[5]) or 2 (bits[4]) marks
                    // the device rooted, while a vector of 4 alone does not.
                    if (bits[5] || bits[4]) {
                        isRooted = true;
                    }

                }

                // As in the local decode, the flag is only ever set to true, never cleared.
                if (isRooted) {
                    if (mDeviceInfoWeakReference != null && mDeviceInfoWeakReference.get() != null) {
                        mDeviceInfoWeakReference.get().setSafetyNetResult(true);
                    }
                }
            }
        }
    };

    /*
     * Starts the SafetyNet lookup, with a server nonce when server validation is enabled
     */
    void execute() {
        // Only errors raised while starting the request are caught here; results and failures
        // arrive later through the callbacks.
        try {
            if (mDoServerValidation) {
                getNonceFromServer();
            } else {
                byte[] nonce = getRequestNonce(getLocalNonceData());
                callSafetyNetAttest(nonce);
            }

        } catch (Exception e) {
            RsaLogger.withCause(TAG, e);
        }
    }

    /**
     * Called back through the BackoffNotifier registered in the constructor. A retry reuses the
     * stored server nonce. If no nonce was stored yet, or server validation has been switched off,
     * execute restarts in the current mode, which is local once mDoServerValidation is false.
     */
    @Override
    public void onDelayComplete(boolean retryAllowed) {
        /*
         * Hit google service again to get updated response
         */
        if (retryAllowed) {
            if (mDoServerValidation && mServerNonce != null) {
                RootedDeviceCheckerSafetyNet.this.callSafetyNetAttest(mServerNonce);
            } else {
                this.execute();
            }
        }
    }

    /**
     * Only attestation failures reach here; failures of the server tasks go through their own
     * callbacks and never trigger the backoff.
     */
    @Override
    public void onFailure(Exception e) {
        /*
         * Retry the SafetyNet check with exponential back off
         */
        if (mExponentialBackoff != null) {
            mExponentialBackoff.createExponentialBackOff();
        }
    }

    /**
     * shutdown lets tasks that were already submitted finish but blocks new submissions. Pending
     * attestation callbacks can still arrive after this call.
     */
    void releaseResources() {
        try {
            RsaLogger.log(TAG, "releaseResources()");
            if (mExponentialBackoff != null) {
                mExponentialBackoff.releaseResources();
            }

            if (mExecutorService != null && !mExecutorService.isShutdown()) {
                mExecutorService.shutdown();
            }
        } catch (Exception e) {
            RsaLogger.withCause(TAG, e);
        }
    }

    @Override
    public void onSuccess(SafetyNetApi.AttestationResponse attestationResponse) {
        // A null response is ignored and starts no retry.
        if (attestationResponse != null) {
            mJwsResponse = attestationResponse.getJwsResult();

            if (mDoServerValidation) {
                validateSafetynetResponseServer(mJwsResponse);
            } else {
                decodeSafetynetPayload(mJwsResponse);
            }
        }
    }
}
