/*
 * Bridges React Native to the app's biometric features: querying enrollment, turning biometric
 * sign-in off, saving a refresh token behind a biometric prompt, verifying the user, and reading a
 * device id. Callback-based methods answer with a map keyed by FINGERPRINT_ENABLED, plus
 * ERROR_WHILE_ENABLING when setup does not succeed, while promise-based methods resolve or reject.
 * Setup and verification need the current activity to be an SwReactNativeActivity and TokenStore
 * to hold an employee id; without both they report FAILED at once and show no prompt. Prompt
 * results arrive later through lambdas that are routed into the two private result helpers.
 */
package com.alvavan.android.ptp.fingerprint

import androidx.fragment.app.FragmentActivity
import auth.TokenStore
import app.biometric.BiometricAuth
import app.biometric.BiometricManager
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import com.facebook.react.module.annotations.ReactModule
import com.alvavan.android.ptp.reactnative.SwReactNativeActivity
import prefs.PreferenceStore
import app.util.DeviceInfo
import app.util.Logger

/**
 *  The native bridge exposing biometric operations to React Native.
 *  Any native functionality that the RN communicates with should
 *  get put into modules like this one.
 */
@ReactModule(name = AndroidBiometricsModule.NAME)
class AndroidBiometricsModule(context: ReactApplicationContext) : ReactContextBaseJavaModule(context) {
    /**
     * Returns NAME, the same constant given to the ReactModule annotation, so the module is
     * registered and looked up from JavaScript under one name.
     */
    override fun getName(): String {
        return NAME
    }

    /**
     * private helper methods
     */
    private fun getBiometricsEnabledParamsMap(context: ReactContext): WritableMap {
        // The enabled flag comes from the biometric manager's enrollment check against the app's
        // stored preferences, not from the device's fingerprint list.
        val manager = BiometricManager.operations
        val store = PreferenceStore(context)
        val map = Arguments.createMap()
        map.putBoolean(FINGERPRINT_ENABLED, manager.isEnrolled(store))
        return map
    }
    /**
     * Settles the promise from the outcome: SUCCESS resolves with an empty string, CANCELLED
     * rejects with the user-cancelled code and FAILED with the generic code; any other outcome, or
     * a null promise, settles nothing.
     */
    private fun resolveBiometricOperationRequestForRN(
        status: AuthOutcome,
        promise: Promise?
    ) {
        if (promise != null) {
            when (status) {
                AuthOutcome.SUCCESS -> {
                    promise.resolve("")
                }
                AuthOutcome.CANCELLED -> {
                    promise.reject(BiometricError.USER_CANCELLED.errorCode, "")
                }
                AuthOutcome.FAILED -> {
                    promise.reject(BiometricError.GENERIC_ERROR.errorCode, "")
                }
                else -> {
                    // no op
                }
            }
        }
    }

    private fun sendBiometricAuthSetupResultToRN(
        status: AuthOutcome,
        callback: Callback?
    ) {
        if (callback != null) {
            // The callback is invoked for every outcome; for one other than the three handled
            // below it receives an empty map.
            val result = Arguments.createMap()
            when (status) {
                AuthOutcome.SUCCESS -> {
                    result.putBoolean(FINGERPRINT_ENABLED, true)
                }
                AuthOutcome.CANCELLED -> {
                    result.putBoolean(FINGERPRINT_ENABLED, false)
                    result.putBoolean(ERROR_WHILE_ENABLING, false)
                }
                AuthOutcome.FAILED -> {
                    result.putBoolean(FINGERPRINT_ENABLED, false)
                    result.putBoolean(ERROR_WHILE_ENABLING, true)
                }
                else -> {
                    // no op
                }
            }
            callback.invoke(result)
        }
    }
    /**
     * Bridge methods
     */
    @ReactMethod
    fun disableBiometricAuthentication(promptRequired: Boolean, callback: Callback?) {
        val manager = BiometricManager.operations
        // Stored data is cleared before the state map is built, so the callback reports the state
        // after clearing.
        manager.clearStoredData(reactApplicationContext)
        callback?.invoke(getBiometricsEnabledParamsMap(reactApplicationContext))
        // The current activity is only needed when a prompt is requested; with none, nothing is
        // unregistered.
        if (promptRequired) {
            (currentActivity as? FragmentActivity)?.let { BiometricAuth.unregisterFingerprint(it) }
        }
    }
    @ReactMethod
    fun getBiometricAuthenticationState(callback: Callback?) {
        callback?.invoke(getBiometricsEnabledParamsMap(reactApplicationContext))
    }
    @ReactMethod
    fun getDeviceID(promise: Promise) {
        // A null client id is sent to JavaScript as an empty string instead of null.
        val deviceID = DeviceInfo.buildClientId(reactApplicationContext)
        if (deviceID != null) {
            promise.resolve(deviceID)
        } else {
            promise.resolve("")
        }
    }
    @ReactMethod
    fun isEnrolledAsync(promise: Promise) {
        // Asks the fingerprint authenticator about the device's enrolled fingerprints, unlike
        // getBiometricAuthenticationState, which reads the app's stored enrollment.
        promise.resolve(
                FingerprintAuthenticator.hasEnrolledFingerprints(reactApplicationContext))
    }
    @ReactMethod
    fun requestAndSaveRefreshToken(
        fromRNLoginScreen: Boolean,
        callback: Callback?
    ) {
        val activity = currentActivity as FragmentActivity?
        if (activity != null && activity is SwReactNativeActivity &&
                TokenStore.employeeId != null) {
            BiometricAuth.authenticateWithDevice(
                    activity, false,
                    fromRNLoginScreen
            ) { status: AuthOutcome -> sendBiometricAuthSetupResultToRN(status, callback) }
        } else {
            // When both checks fail, the missing employee id is the one logged.
            val errorMessage =
                    if (TokenStore.employeeId == null) "No employePK" else "currentActivity not set as expected"
            Logger.logMessage("SaveRefreshTokenError", errorMessage)
            sendBiometricAuthSetupResultToRN(AuthOutcome.FAILED, callback)
        }
    }
    @ReactMethod
    fun verifyUserWithBiometricAuthentication(promise: Promise?) {
        // confirm the identity of the user
        val activity = currentActivity as FragmentActivity?
        if (activity != null && activity is SwReactNativeActivity &&
                TokenStore.employeeId != null) {
            // The promise stays pending until verifyUser invokes this lambda with its outcome.
            BiometricManager.operations.verifyUser(activity) { status: AuthOutcome ->
                resolveBiometricOperationRequestForRN(
                    status,
                    promise
                )
            }
        } else {
            resolveBiometricOperationRequestForRN(AuthOutcome.FAILED, promise)
        }
    }
    companion object {
        const val NAME = "AndroidBiometrics"

        // RN Keys
        const val FINGERPRINT_ENABLED = "fingerprintEnabled"
        const val ERROR_WHILE_ENABLING = "errorWhileEnabling"
    }
}
