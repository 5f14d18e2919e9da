package app.biometric

import android.app.KeyguardManager
import android.hardware.fingerprint.FingerprintManager
import android.os.Looper
import android.preference.PreferenceManager
import android.provider.Settings
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import app.config.BrandUtil
import auth.TokenStore
import com.alvavan.android.ptp.branding.BrandUrl
import com.alvavan.android.ptp.fingerprint.AuthOutcome
import com.alvavan.android.ptp.fingerprint.FingerprintAuthenticator
import com.alvavan.android.ptp.fingerprint.FingerprintScanDialogFragment
import com.alvavan.globalstockandrewards.R
import com.google.gson.JsonParser
import keystore.AndroidKeyStoreProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowFingerprintManager
import org.robolectric.util.ReflectionHelpers
import prefs.PreferenceStore
import signin.server.SignInApiServer
import java.net.HttpURLConnection
import java.net.URL
import java.security.KeyStore
import java.security.Security
import java.time.Duration
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class FingerprintSignInTest {
    private lateinit var activity: FragmentActivity
    private lateinit var sensor: ShadowFingerprintManager
    private lateinit var prefs: PreferenceStore
    private val outcomes = mutableListOf<AuthOutcome>()
    private val token = RefreshToken("refresh-1", System.currentTimeMillis() + 3_600_000, null, "id-1")

    @Before
    fun setUp() {
        AndroidKeyStoreProvider.install()
        keyStore().run { aliases().toList().forEach { deleteEntry(it) } }
        activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        sensor = shadowOf(activity.getSystemService(FingerprintManager::class.java))
        sensor.setIsHardwareDetected(true)
        sensor.setDefaultFingerprints(1)
        shadowOf(activity.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(true)
        prefs = PreferenceStore(activity)
        TokenStore.refreshToken = "1001"
    }

    @After
    fun tearDown() {
        TokenStore.refreshToken = null
        TokenStore.accessToken = null
        TokenStore.expiryDate = null
    }

    private fun keyStore() = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }

    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

    private fun scanDialog() = activity.supportFragmentManager
        .findFragmentByTag("BIOMETRIC_OPERATION_DIALOG") as FingerprintScanDialogFragment

    private fun enrol() {
        BiometricManager.enroll(activity, token, false) { outcomes.add(it) }
        idle()
    }

    private fun decrypt(): HashMap<String, Any>? {
        var result: HashMap<String, Any>? = null
        BiometricManager.decryptRefreshToken(activity, prefs) { result = it }
        idle()
        sensor.authenticationSucceeds()
        idle()
        return result
    }

    @Test
    fun enrolFetchesARefreshTokenAndEncryptsItWithTheFingerprintKey() {
        SignInApiServer().use { server ->
            server.addAccount("jdoe", "secret", "1001", "Acme")
            BrandUrl.init(BrandUtil.loadBrandConfiguration(activity))
            PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putString("PREF_API_SERVER_OVERRIDE", server.baseUrl()).commit()
            Settings.Secure.putString(activity.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3d4")
            prefs.putString("PREF_SAVED_LOGIN_ACCOUNT_NUMBER_OR_USERNAME", "jdoe")
            TokenStore.accessToken = signIn(server)
            TokenStore.expiryDate = Date(System.currentTimeMillis() + 600_000)

            BiometricAuth.authenticate(activity, false, false) { outcomes.add(it) }
            for (i in 0 until 100) {
                idle()
                if (BiometricManager.isPromptVisible(activity) || outcomes.isNotEmpty()) break
                Thread.sleep(50)
            }
            sensor.authenticationSucceeds()
            idle()
        }

        assertEquals(listOf(AuthOutcome.SUCCESS), outcomes)
        assertFalse(BiometricManager.isPromptVisible(activity))
        assertEquals("1001", prefs.getString("BIOMETRIC_EMPLOYEE_ID"))
        assertTrue(prefs.getLong("BIOMETRIC_REFRESH_TOKEN_EXPIRY") > System.currentTimeMillis() + 86_400_000)
        assertTrue(BiometricManager.hasCredentials(prefs) && BiometricManager.isEnrolled(prefs))
        assertEquals(AuthOutcome.SUCCESS, decrypt()!!["biometricOperationStatus"])
    }

    private fun signIn(server: SignInApiServer): String {
        val connection = URL(server.baseUrl() + "rest/participant/v4/auth/tokens").openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json")
        connection.outputStream.use {
            it.write("""{"authType":"CREDENTIALS","accountNumber":"jdoe","password":"secret"}""".toByteArray())
        }
        return JsonParser.parseString(connection.inputStream.reader().readText()).asJsonObject["accessToken"].asString
    }

    @Test
    fun signInDecryptsTheStoredToken() {
        enrol()
        sensor.authenticationSucceeds()
        idle()

        val result = decrypt()!!
        assertEquals(AuthOutcome.SUCCESS, result["biometricOperationStatus"])
        assertEquals("refresh-1|id-1", result["biometricOperationResult"])
    }

    @Test
    fun verifyUserShowsTheTransactionDialogWithoutCrypto() {
        BiometricManager.verifyUser(activity) { outcomes.add(it) }
        idle()
        val title = scanDialog().requireView().findViewById<TextView>(R.id.alertDialogTitle).text
        assertEquals(activity.getString(R.string.fingerprint_scan_complete_transaction_title_text), title)
        sensor.authenticationSucceeds()
        idle()

        assertEquals(listOf(AuthOutcome.SUCCESS), outcomes)
    }

    @Test
    fun clearStoredDataRemovesTheKeysAndTheKeystoreKey() {
        enrol()
        sensor.authenticationSucceeds()
        idle()

        BiometricManager.clearStoredData(activity)
        listOf("BIOMETRIC_EMPLOYEE_ID", "BIOMETRIC_REFRESH_TOKEN", "BIOMETRIC_REFRESH_TOKEN_INIT_VECTOR")
            .forEach { assertNull(prefs.getString(it)) }
        assertEquals(0L, prefs.getLong("BIOMETRIC_REFRESH_TOKEN_EXPIRY"))
        assertEquals(0, keyStore().size())
    }

    @Test
    fun hardwareStateNeedsASecureLockScreenForFingerprints() {
        shadowOf(activity.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(false)

        assertTrue(FingerprintAuthenticator.isHardwareAvailable(activity))
        assertFalse(FingerprintAuthenticator.isDeviceSecure(activity))
        assertFalse(FingerprintAuthenticator.hasEnrolledFingerprints(activity))
    }

    @Test
    fun blankTokensAreNotEnrolled() {
        BiometricManager.enroll(activity, RefreshToken(" ", token.expiryUTC, null, " "), false) { outcomes.add(it) }
        idle()

        assertEquals(listOf(AuthOutcome.FAILED), outcomes)
        assertNull(prefs.getString("BIOMETRIC_REFRESH_TOKEN"))
    }

    @Test
    fun cancellingTheScanDialogCancelsTheOperationAndStopsTheSensor() {
        enrol()
        scanDialog().requireView().findViewById<TextView>(R.id.fingerprint_scan_cancel_button).performClick()
        idle()
        sensor.authenticationSucceeds()
        idle()

        assertEquals(listOf(AuthOutcome.CANCELLED), outcomes)
        assertNull(prefs.getString("BIOMETRIC_REFRESH_TOKEN"))
    }

    @Test
    fun keystoreRejectingTheEncryptionRenewsTheKeyAndScansAgain() {
        enrol()
        keyStore().deleteEntry("ALVAVAN_SHAREWORKS")
        sensor.authenticationSucceeds()
        idle()
        val action = scanDialog().requireView().findViewById<TextView>(R.id.fingerprint_scan_action_message).text
        assertEquals(activity.getString(R.string.fingerprint_scan_not_recognized), action)
        sensor.authenticationSucceeds()
        idle()

        assertEquals(listOf(AuthOutcome.SUCCESS), outcomes)
        assertEquals("refresh-1|id-1", decrypt()!!["biometricOperationResult"])
    }

    @Test
    fun permanentLockoutDuringSignInReportsItsReason() {
        enrol()
        sensor.authenticationSucceeds()
        idle()

        var result: HashMap<String, Any>? = null
        BiometricManager.decryptRefreshToken(activity, prefs) { result = it }
        idle()
        ReflectionHelpers.getStaticField<FingerprintManager.AuthenticationCallback>(
            ShadowFingerprintManager::class.java, "pendingCallback"
        ).onAuthenticationError(FingerprintManager.FINGERPRINT_ERROR_LOCKOUT_PERMANENT, "Locked out")
        idle()

        assertEquals(AuthOutcome.FAILED, result!!["biometricOperationStatus"])
        assertEquals(FingerprintAuthenticator.AuthResult.ERROR_FINGERPRINT_LOCKOUT_PERMANENT, result!!["biometricOperationResult"])
    }

    @Test
    fun disablingWithoutAKeystoreStillClearsTheStoredData() {
        prefs.putString("BIOMETRIC_REFRESH_TOKEN", "stored")
        Security.removeProvider("AndroidKeyStore")

        BiometricManager.clearStoredData(activity)
        assertNull(prefs.getString("BIOMETRIC_REFRESH_TOKEN"))
    }
}
