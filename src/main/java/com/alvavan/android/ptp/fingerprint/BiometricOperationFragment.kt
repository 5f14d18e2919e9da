/*
 * Runs one biometric operation as a fragment: encrypting a value, decrypting one, or only
 * verifying the user, and hands the outcome to a result lambda. start must come first; it stores
 * the mode, params, context and lambda, checks readiness, asks FingerprintAuthenticator to begin
 * authenticating and shows the scan dialog. The authenticator then calls onSuccess, onError,
 * onRetry or onCancelled, and onSuccess picks the encrypt, decrypt or verify handler by mode. Each
 * outcome is a map with a biometricOperationStatus entry and sometimes a biometricOperationResult
 * entry, posted to the main thread 50 ms later; most paths then cancel authentication and remove
 * the dialog and this fragment.
 */
package com.alvavan.android.ptp.fingerprint

import android.content.Context
import android.hardware.fingerprint.FingerprintManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.fragment.app.Fragment
import app.biometric.BiometricManager
import app.biometric.ScanDismissListener
import com.alvavan.globalstockandrewards.R
import javax.crypto.Cipher
import javax.crypto.IllegalBlockSizeException
import prefs.PreferenceStore
import app.util.Logger

/**
 * Receives authentication callbacks from FingerprintAuthenticator and the dismissal callback from
 * the scan dialog, so both paths end the operation here.
 */
class BiometricOperationFragment : Fragment(),
    FingerprintAuthenticator.AuthListener,
    ScanDismissListener {
    /**
     * One dialog instance per fragment; showScanDialog sets its arguments and shows it, and
     * dismissFragment and onPause check its visibility.
     */
    private val scanDialog = FingerprintScanDialogFragment()
    private val biometricHelper = FingerprintAuthenticator()
    /**
     * Results are posted through this main-looper handler, so the result lambda runs on the main
     * thread.
     */
    private var mainHandler = Handler(Looper.getMainLooper())
    /**
     * Set only in start; a callback reaching onSuccess before start would throw because the
     * property is still uninitialized.
     */
    private lateinit var actionMode: CryptoMode
    /**
     * Read for the itemToEncrypt or itemToDecrypt entry, depending on the mode.
     */
    private lateinit var actionParams: HashMap<String, String>
    private var onResult: ((params: HashMap<String, Any>) -> Unit)? = null
    private var appContext: Context? = null

    /**
     * internal helpers
     */
    private fun setupBiometricsIfNeeded(context: Context) {
        // initialize the helper
        // we check to make sure our biometrics setup is valid
        // if valid we can just continue using
        // if invalid and we do not have any saved credentials,
        // we then reset and create a new key
        if (!biometricHelper.isInitialized() && biometricHelper.initialize(context) && !biometricHelper.canEncrypt()) {
            // Because of the short-circuit, initialize runs only for a helper not yet initialized,
            // so an initialized helper is never reset here; with saved credentials the key is kept
            // even though it cannot encrypt.
            if (!BiometricManager.operations.hasCredentials(PreferenceStore(context))) {
                biometricHelper.resetKey()
            }
        }
    }

    private fun showScanDialog(type: FingerprintScanDialogFragment.ScanType) {
        val bundle = Bundle()
        // The dialog receives the scan type as its enum name under the key type, and this fragment
        // is registered as its cancel callback.
        bundle.putString("type", type.name)
        scanDialog.arguments = bundle
        scanDialog.setCancelCallback(this)
        scanDialog.show(parentFragmentManager, "BIOMETRIC_OPERATION_DIALOG")
    }

    /**
     * Checks run in order and stop at the first failure, which failWithReason reports (also
     * removing the fragment), and false keeps start from beginning authentication; for example, a
     * device with no enrolled fingerprints reports ERROR_NO_ENROLLED_FINGERPRINTS and never
     * initializes the helper.
     */
    private fun canUseBiometrics(context: Context): Boolean {
        if (!FingerprintAuthenticator.hasEnrolledFingerprints(context)) {
            failWithReason(FingerprintAuthenticator.AuthResult.ERROR_NO_ENROLLED_FINGERPRINTS)
            return false
        }
        if (!biometricHelper.isInitialized() && !biometricHelper.initialize(context)) {
            failWithReason(FingerprintAuthenticator.AuthResult.ERROR_FINGERPRINT_FAILURE_USE_CREDENTIALS)
            return false
        }
        if (!biometricHelper.canEncrypt()) {
            failWithReason(FingerprintAuthenticator.AuthResult.ERROR_FINGERPRINTS_CHANGED)
            return false
        }
        return true
    }

    private fun dismissFragment() {
        // Cancels authentication only if the helper was initialized, then removes the dialog if
        // showing and finally this fragment.
        if (biometricHelper.isInitialized()) {
            biometricHelper.cancel()
        }
        if (scanDialog.isVisible) {
            fragmentManager?.beginTransaction()?.remove(scanDialog)?.commit()
        }
        fragmentManager?.beginTransaction()?.remove(this)?.commit()
    }

    private fun failWithCredentials() {
        failWithReason(FingerprintAuthenticator.AuthResult.ERROR_FINGERPRINT_FAILURE_USE_CREDENTIALS)
    }

    private fun failWithReason(reason: FingerprintAuthenticator.AuthResult) {
        // The reason is the enum value itself, placed under biometricOperationResult alongside the
        // FAILED status.
        val resultMap = hashMapOf<String, Any>(
                "biometricOperationStatus" to AuthOutcome.FAILED,
                "biometricOperationResult" to reason
        )
        deliverResult(resultMap)
        dismissFragment()
    }

    private fun cancelScan() {
        // Only switches the dialog to its error state; the helper is not cancelled here.
        scanDialog.showErrorState()
    }

    private fun failWithError(title: String, msg: String) {
        // Unlike failWithReason, this nests a title and message map as the result and does not
        // remove the fragment, so the caller must dismiss.
        val resultMap = hashMapOf<String, Any>(
                "biometricOperationStatus" to AuthOutcome.FAILED,
                "biometricOperationResult" to hashMapOf<String, String>(
                        "errorTitle" to title,
                        "errorMessage" to msg
                )
        )
        deliverResult(resultMap)
    }

    /**
     * deliver the result to jsland
     */
    private fun deliverResult(resultMap: HashMap<String, Any>) {
        // if we have a callback to get a result to js
        // call that callback after a short delay
        mainHandler.postDelayed({ onResult?.invoke(resultMap) }, 50)
    }

    /**
     * crypto handling helpers
     */
    private fun handleEncryption(cipher: Cipher?) {
        // Success needs a cipher, a non-empty itemToEncrypt and a non-empty encrypted value; any
        // other case ends in failWithCredentials.
        val rawToken = actionParams["itemToEncrypt"]
        try {
            if (cipher != null && !rawToken.isNullOrEmpty()) {
                val prefEncryptedToken = biometricHelper.encrypt(rawToken, cipher)
                if (!prefEncryptedToken.isNullOrEmpty()) {
                    mainHandler.post {
                        scanDialog.showSuccessState()
                    }
                    val resultMap = hashMapOf<String, Any>(
                            "biometricOperationStatus" to AuthOutcome.SUCCESS,
                            "biometricOperationResult" to prefEncryptedToken
                    )
                    deliverResult(resultMap)
                    dismissFragment()
                    return
                }
            }
            failWithCredentials()
        } catch (e: IllegalBlockSizeException) {
            // On API 26+ this triggers a recovery: show the error state, reset the key and restart
            // encryption auth, whose result comes back through onSuccess; an auth that does not
            // start fails with its reason. Older APIs fail.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // The recovery leaves the fragment and dialog in place; it ends only when the
                // restarted authentication calls back, or here with the failure reason.
                cancelScan()
                biometricHelper.resetKey()
                val biometricError = biometricHelper.authenticate(appContext, this, Cipher.ENCRYPT_MODE)
                if (biometricError != FingerprintAuthenticator.AuthResult.SUCCESS_STARTED_AUTHENTICATING) {
                    failWithReason(biometricError)
                }
            } else {
                failWithCredentials()
            }
        } catch (exception: Exception) {
            Logger.logException("FingerprintMatchForEncryptionError", exception)
            failWithCredentials()
        }
    }

    private fun handleDecryption(cipher: Cipher?) {
        val prefEncryptedData = actionParams["itemToDecrypt"]

        // An empty decrypted value, an IllegalBlockSizeException below API 26 and any other
        // exception all fall through to the use-credentials failure at the end.
        if (cipher != null && !prefEncryptedData.isNullOrEmpty()) {
            try {
                val decryptedRawData = biometricHelper.decrypt(prefEncryptedData, cipher)
                if (!decryptedRawData.isNullOrEmpty()) {
                    val resultMap = hashMapOf<String, Any>(
                            "biometricOperationStatus" to AuthOutcome.SUCCESS,
                            "biometricOperationResult" to decryptedRawData
                    )
                    deliverResult(resultMap)
                    dismissFragment()
                    return
                }
            } catch (e: IllegalBlockSizeException) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // On API 26 and later this exception is reported as changed fingerprints.
                    failWithReason(FingerprintAuthenticator.AuthResult.ERROR_FINGERPRINTS_CHANGED)
                    // return so that we don't call failWithCredentials
                    return
                }
            } catch (exception: Exception) {
                Logger.logException("FingerprintServiceMatchForDecryption", exception)
            }
        }
        failWithReason(FingerprintAuthenticator.AuthResult.ERROR_FINGERPRINT_FAILURE_USE_CREDENTIALS)
    }

    /**
     * crypto fragment logic
     */
    private fun handleVerify() {
        // Verify mode uses no cipher, so success carries only the status.
        val resultMap = hashMapOf<String, Any>(
                "biometricOperationStatus" to AuthOutcome.SUCCESS
        )
        deliverResult(resultMap)
        dismissFragment()
    }

    private fun startDecryptAuth(type: FingerprintScanDialogFragment.ScanType) {
        // start decrypt auth
        val rawEncryptedData = actionParams["itemToDecrypt"]
        // Only a missing itemToDecrypt fails here; an empty string still starts authentication,
        // unlike the encrypt path, which rejects empty input.
        if (rawEncryptedData != null) {
            // SUCCESS_STARTED_AUTHENTICATING means a scan is under way and the dialog is shown;
            // any other value is the failure reason sent back.
            val biometricError = biometricHelper.authenticate(appContext, this, Cipher.DECRYPT_MODE)
            if (biometricError == FingerprintAuthenticator.AuthResult.SUCCESS_STARTED_AUTHENTICATING) {
                showScanDialog(type)
            } else {
                val resultMap = hashMapOf<String, Any>(
                        "biometricOperationStatus" to AuthOutcome.FAILED,
                        "biometricOperationResult" to biometricError
                )
                deliverResult(resultMap)
                dismissFragment()
            }
        } else {
            failWithCredentials()
        }
    }

    private fun startEncryptAuth(type: FingerprintScanDialogFragment.ScanType) {
        val rawToken = actionParams["itemToEncrypt"]
        if (!rawToken.isNullOrEmpty()) {
            val biometricError = biometricHelper.authenticate(appContext, this, Cipher.ENCRYPT_MODE)
            if (biometricError == FingerprintAuthenticator.AuthResult.SUCCESS_STARTED_AUTHENTICATING) {
                showScanDialog(type)
            } else {
                val resultMap = hashMapOf<String, Any>(
                        "biometricOperationStatus" to AuthOutcome.FAILED,
                        "biometricOperationResult" to biometricError
                )
                deliverResult(resultMap)
                dismissFragment()
            }
        } else {
            failWithCredentials()
        }
    }

    private fun startVerifyAuth() {
        // Authenticates without a cipher, so onSuccess leads to handleVerify; the dialog always
        // uses the SUBMIT_TRANSACTION type, whatever type start received.
        val biometricError = biometricHelper.authenticateWithoutCrypto(appContext, this)
        if (biometricError == FingerprintAuthenticator.AuthResult.SUCCESS_STARTED_AUTHENTICATING) {
            showScanDialog(FingerprintScanDialogFragment.ScanType.SUBMIT_TRANSACTION)
        } else {
            val resultMap = hashMapOf<String, Any>(
                    "biometricOperationStatus" to AuthOutcome.FAILED,
                    "biometricOperationResult" to biometricError
            )
            deliverResult(resultMap)
            dismissFragment()
        }
    }
    /**
     * Must be called before any callback arrives, since the handlers read the mode, params,
     * context and result lambda stored here; calling it again replaces them.
     */
    fun start(
        operationMode: CryptoMode,
        operationParams: HashMap<String, String>,
        appContext: Context,
        type: FingerprintScanDialogFragment.ScanType?,
        resolvePromise: ((params: HashMap<String, Any>) -> Unit)?
    ) {
        // assign all the passed params
        actionMode = operationMode
        actionParams = operationParams
        this.appContext = appContext
        onResult = resolvePromise
        when (operationMode) {
            CryptoMode.ENCRYPT -> {
                // Encrypt mode skips canUseBiometrics and may instead reset the key; a null type
                // defaults to ENROLLMENT here and to SIGN_IN for decrypt.
                setupBiometricsIfNeeded(appContext)
                // show the dialog and start auth
                startEncryptAuth(type ?: FingerprintScanDialogFragment.ScanType.ENROLLMENT)
            }
            CryptoMode.DECRYPT -> {
                if (canUseBiometrics(appContext)) {
                    startDecryptAuth(type ?: FingerprintScanDialogFragment.ScanType.SIGN_IN)
                }
            }
            CryptoMode.VERIFY -> {
                if (canUseBiometrics(appContext)) {
                    startVerifyAuth()
                }
            }
            else -> {
                // do nothing
            }
        }
    }

    /**
     * AuthListener implementation
     */
    override fun onError(errorCode: Int, errString: String?) {
        // Permanent lockout is sent as its reason enum; any other error sends a resource title
        // (empty if appContext is null) with the system message, then removes the fragment.
        if (errorCode == FingerprintManager.FINGERPRINT_ERROR_LOCKOUT_PERMANENT) {
            failWithReason(FingerprintAuthenticator.AuthResult.ERROR_FINGERPRINT_LOCKOUT_PERMANENT)
        } else {
            val title = appContext?.getString(R.string.fingerprint_signin_auth_credentials_invalid_title) ?: ""
            failWithError(title, errString ?: "")
            dismissFragment()
        }
    }

    /**
     * Authentication is not cancelled here.
     */
    override fun onRetry() {
        // show error state
        cancelScan()
    }

    override fun onSuccess(cipher: Cipher?) {
        // Routes the cipher to the handler for the mode stored by start.
        when (actionMode) {
            CryptoMode.ENCRYPT -> {
                handleEncryption(cipher)
            }
            CryptoMode.DECRYPT -> {
                handleDecryption(cipher)
            }
            CryptoMode.VERIFY -> {
                handleVerify()
            }
            else -> {
                // no op
            }
        }
    }

    override fun onCancelled() {
        // Cancellation is reported with a status and no result entry.
        val resultMap = hashMapOf<String, Any>(
                "biometricOperationStatus" to AuthOutcome.CANCELLED
        )
        deliverResult(resultMap)
        dismissFragment()
    }

    /**
     * ScanDismissListener implementation
     */
    override fun onDismissed() {
        // Unlike dismissFragment, this removes only this fragment after cancelling authentication,
        // leaving the dialog alone.
        if (biometricHelper.isInitialized()) {
            biometricHelper.cancel()
        }
        val resultMap = hashMapOf<String, Any>(
                "biometricOperationStatus" to AuthOutcome.CANCELLED
        )
        deliverResult(resultMap)
        fragmentManager?.beginTransaction()?.remove(this)?.commit()
    }

    /**
     * Fragment lifecycle
     */
    override fun onPause() {
        // A CANCELLED result is sent only when the helper reports no error and the dialog is
        // showing; in every case the operation is torn down, so leaving the screen mid-scan ends
        // it.
        if (!biometricHelper.hasError()) {
            if (scanDialog.isVisible) {
                val resultMap = hashMapOf<String, Any>(
                        "biometricOperationStatus" to AuthOutcome.CANCELLED
                )
                deliverResult(resultMap)
            }
        }
        dismissFragment()
        super.onPause()
    }
}
