/*
 * Keeps biometric sign-in state in a PreferenceStore and drives a BiometricOperationFragment,
 * added under the tag "BIOMETRIC_OPERATION_FRAGMENT", through encrypt, decrypt and verify scans.
 * Enrollment first wipes the stored values and the authenticator key, then encrypts the token's
 * authToken. On success, handleOperationResult saves the employee id, the expiry and the
 * ciphertext. Sign-in decrypts that ciphertext and hands the fragment's raw result map to the
 * caller. The enrollment and expiry checks read the same preference keys that are written here, so
 * the keys written and the keys read must stay in step.
 */
package app.biometric

import android.content.Context
import androidx.fragment.app.FragmentActivity
import app.util.DateUtils
import com.alvavan.android.ptp.fingerprint.AuthOutcome
import com.alvavan.android.ptp.fingerprint.BiometricOperationFragment
import com.alvavan.android.ptp.fingerprint.CryptoMode
import com.alvavan.android.ptp.fingerprint.FingerprintAuthenticator
import com.alvavan.android.ptp.fingerprint.FingerprintScanDialogFragment.ScanType
import auth.TokenStore
import prefs.PreferenceStore

class BiometricManager {

    companion object operations {
        /**
         * Enroll a user
         */
        fun enroll(currentActivity: FragmentActivity, token: RefreshToken, renew: Boolean, callback: ((authOutcome: AuthOutcome) -> Unit)?) {
            // Clearing first removes any earlier ciphertext, employee id, expiry, init vector and
            // key, so a failed or cancelled enrollment leaves no old credentials behind.
            clearStoredData(currentActivity.applicationContext)
            launchEncrypt(currentActivity, token, renew, callback)
        }

        /**
         * Verify the current user
         */
        fun verifyUser(currentActivity: FragmentActivity, callback: ((authOutcome: AuthOutcome) -> Unit)?) {
            // Verification only reports the scan outcome and writes nothing to preferences.
            launchVerify(currentActivity, callback)
        }

        /**
         * Read the refresh token
         */
        @JvmStatic
        fun decryptRefreshToken(currentActivity: FragmentActivity, userPreferences: PreferenceStore, callback: ((hashMap: HashMap<String, Any>) -> Unit)?) {
            // The callback gets the fragment's result map unchanged, so the caller must read the
            // status and result entries itself.
            launchDecrypt(currentActivity, userPreferences, callback)
        }

        /**
         * Enrolled refresh token expiry time
         */
        fun setRefreshTokenExpiry(appContext: Context, expiryDate: String) {
            val userPreferences = PreferenceStore(appContext)
            storeRefreshTokenExpiry(userPreferences, expiryDate)
        }

        /**
         * Enrolled refresh token expiry time
         */
        @JvmStatic
        fun isRefreshTokenExpired(prefs: PreferenceStore): Boolean {
            val currTimeMillis = System.currentTimeMillis()
            val expiryTime = prefs.getLong("BIOMETRIC_REFRESH_TOKEN_EXPIRY")
            // An expiry of 0 is treated as not expired; otherwise, with expiry 1000 and now 2000
            // this returns true, and an expiry equal to the current time is still not expired.
            if (expiryTime == 0L) {
                return false
            }
            return (expiryTime < currTimeMillis)
        }

        /**
         * Enrollment initialization vector
         */
        @JvmStatic
        fun getInitVector(prefs: PreferenceStore): String {
            // A missing value reads as an empty string.
            return prefs.getString("BIOMETRIC_REFRESH_TOKEN_INIT_VECTOR") ?: ""
        }

        @JvmStatic
        fun setInitVector(prefs: PreferenceStore, initVector: String) {
            prefs.putString("BIOMETRIC_REFRESH_TOKEN_INIT_VECTOR",
                    initVector)
        }

        /**
         * Clear stored credentials
         */
        @JvmStatic
        fun clear(prefs: PreferenceStore) {
            // Unlike clearStoredData, this delegates to the store's own clear and does not remove
            // the authenticator key.
            prefs.clear()
        }

        /**
         * Clear all biometric data.
         */
        @JvmStatic
        fun clearStoredData(appContext: Context) {
            val userPreferences: PreferenceStore = PreferenceStore(appContext)
            userPreferences.remove("BIOMETRIC_EMPLOYEE_ID")
            userPreferences.remove("BIOMETRIC_REFRESH_TOKEN_EXPIRY")
            userPreferences.remove("BIOMETRIC_REFRESH_TOKEN")
            userPreferences.remove("BIOMETRIC_REFRESH_TOKEN_INIT_VECTOR")

            val biometricHelper: FingerprintAuthenticator = FingerprintAuthenticator()
            // The key is removed only when the authenticator initializes on this context, while
            // the preference entries above are removed either way.
            if (biometricHelper.initialize(appContext)) {
                biometricHelper.removeKey()
            }
        }

        /**
         * Look if a refresh token is stored
         */
        @JvmStatic
        fun hasCredentials(prefs: PreferenceStore): Boolean {
            // Missing entries read as empty strings, so both the ciphertext and the employee id
            // must be non-empty to count as stored credentials.
            val refreshToken = prefs.getString("BIOMETRIC_REFRESH_TOKEN") ?: ""
            val employeeId = prefs.getString("BIOMETRIC_EMPLOYEE_ID") ?: ""
            return (refreshToken.isNotEmpty() && employeeId.isNotEmpty())
        }

        fun isEnrolled(prefs: PreferenceStore): Boolean {
            // Enrollment saves TokenStore.employeeId under BIOMETRIC_EMPLOYEE_ID, so
            // this holds only while that value is unchanged and credentials are still stored.
            return (getEmployeeId(prefs) == TokenStore.employeeId
                    && hasCredentials(prefs))
        }

        /**
         * See if the prompt is visible
         */
        @JvmStatic
        fun isPromptVisible(currentActivity: FragmentActivity): Boolean {
            val prompt = currentActivity.supportFragmentManager.findFragmentByTag("BIOMETRIC_OPERATION_FRAGMENT")
            // A fragment found under the tag but not currently added counts as not visible.
            return if (prompt != null) {
                prompt.isAdded
            } else {
                false
            }
        }

        /**
         * Launch the biometric dialog
         */
        private fun launchEncrypt(currentActivity: FragmentActivity, token: RefreshToken, renew: Boolean, callback: ((authOutcome: AuthOutcome) -> Unit)?) {
            val prompt = BiometricOperationFragment()
            // commitAllowingStateLoss lets the fragment be added even after the activity has saved
            // its state, at the cost of that transaction not being restored.
            currentActivity.supportFragmentManager.beginTransaction()
                    .add(prompt, "BIOMETRIC_OPERATION_FRAGMENT")
                    .commitAllowingStateLoss()

            // Both scan types run the same encrypt, and renew only changes the scan type passed to
            // the fragment.
            val scanType = if (renew) ScanType.RENEW_REFRESH_TOKEN else ScanType.ENROLLMENT
            val authToken = token.authToken
            // A null or blank token gets FAILED, the prompt is removed again and no scan is started.
            if (authToken == null || authToken.isBlank()) {
                currentActivity.supportFragmentManager.beginTransaction().remove(prompt).commitAllowingStateLoss()
                callback?.invoke(AuthOutcome.FAILED)
                return
            }
            val encryptInput = (hashMapOf(
                    "itemToEncrypt" to authToken
            ))

            // This local function keeps the token and the callback, so the result can be stored
            // together with the token's expiry.
            fun onBiometricOperationComplete(hashMap: HashMap<String, Any>) {
                handleOperationResult(
                        currentActivity.applicationContext,
                        token,
                        hashMap,
                        callback
                )
            }
            prompt.start(
                    CryptoMode.ENCRYPT,
                    encryptInput,
                    currentActivity.applicationContext,
                    scanType,
                    ::onBiometricOperationComplete)
        }

        private fun launchDecrypt(currentActivity: FragmentActivity, userPreferences: PreferenceStore, callback: ((hashMap: HashMap<String, Any>) -> Unit)?) {
            val prompt = BiometricOperationFragment()
            currentActivity.supportFragmentManager.beginTransaction()
                    .add(prompt, "BIOMETRIC_OPERATION_FRAGMENT")
                    .commitAllowingStateLoss()
            // When no ciphertext is stored, an empty string is passed as the item to decrypt.
            val decryptInput = (hashMapOf(
                    "itemToDecrypt" to (userPreferences.getString("BIOMETRIC_REFRESH_TOKEN") ?: "")
            ))

            // With a null callback the decrypted result is dropped.
            fun onTokenDecrypted(hashMap: HashMap<String, Any>) {
                if (callback != null) {
                    callback(hashMap)
                }
            }
            prompt.start(
                    CryptoMode.DECRYPT,
                    decryptInput,
                    currentActivity.applicationContext,
                    ScanType.SIGN_IN,
                    ::onTokenDecrypted)
        }

        private fun launchVerify(currentActivity: FragmentActivity, callback: ((authOutcome: AuthOutcome) -> Unit)?) {
            val prompt = BiometricOperationFragment()
            currentActivity.supportFragmentManager.beginTransaction()
                    .add(prompt, "BIOMETRIC_OPERATION_FRAGMENT")
                    .commitAllowingStateLoss()

            fun onUserVerified(hashMap: HashMap<String, Any>) {
                // A missing status or any other outcome value triggers no callback.
                when (hashMap["biometricOperationStatus"] as? AuthOutcome) {
                    AuthOutcome.SUCCESS -> callback?.invoke(AuthOutcome.SUCCESS)
                    AuthOutcome.FAILED -> callback?.invoke(AuthOutcome.FAILED)
                    AuthOutcome.CANCELLED -> callback?.invoke(AuthOutcome.CANCELLED)
                    else -> {}
                }
            }
            // Verification passes an empty input map and no scan type.
            prompt.start(CryptoMode.VERIFY, hashMapOf(), currentActivity.applicationContext, null, ::onUserVerified)
        }

        private fun handleOperationResult(appContext: Context, token: RefreshToken, hashMap: HashMap<String, Any>,
                callback: ((authOutcome: AuthOutcome) -> Unit)?) {
            // The encrypted token arrives as the operation result, and a missing or non-string
            // entry becomes null.
            val opResult: String? = hashMap["biometricOperationResult"] as? String
            when (hashMap["biometricOperationStatus"] as? AuthOutcome) {
                AuthOutcome.SUCCESS -> {
                    // A SUCCESS without a non-empty result is reported as FAILED and nothing is
                    // saved.
                    if (opResult != null && opResult.isNotEmpty()) {
                        val userPreferences: PreferenceStore = PreferenceStore(appContext)

                        //user employeeId is saved here on successful encryption below
                        userPreferences.putString("BIOMETRIC_EMPLOYEE_ID", TokenStore.employeeId)

                        //enrolled refresh token expiry time is saved here
                        userPreferences.putLong("BIOMETRIC_REFRESH_TOKEN_EXPIRY", token.expiryUTC)

                        // This ciphertext is what launchDecrypt later reads back as the item to
                        // decrypt.
                        userPreferences.putString("BIOMETRIC_REFRESH_TOKEN", opResult)
                        callback?.invoke(AuthOutcome.SUCCESS)
                    } else {
                        callback?.invoke(AuthOutcome.FAILED)
                    }
                }
                AuthOutcome.FAILED -> callback?.invoke(AuthOutcome.FAILED)
                AuthOutcome.CANCELLED -> callback?.invoke(AuthOutcome.CANCELLED)
                else -> {}
            }
        }

        /**
         * [storeRefreshTokenExpiry] sets the refresh token expiry date
         */
        fun storeRefreshTokenExpiry(prefs: PreferenceStore, expiryDate: String) {
            // DateUtils turns the date string into a Long, which is stored under the key that
            // isRefreshTokenExpired reads.
            prefs.putLong("BIOMETRIC_REFRESH_TOKEN_EXPIRY",
                    DateUtils.parseExpiryDate(expiryDate))
        }

        /**
         * Employee ID handling
         */
        fun getEmployeeId(prefs: PreferenceStore):String  {
            // A missing id reads as an empty string, which isEnrolled then compares with
            // TokenStore.employeeId.
            return prefs.getString("BIOMETRIC_EMPLOYEE_ID") ?: ""
        }
    }
}
