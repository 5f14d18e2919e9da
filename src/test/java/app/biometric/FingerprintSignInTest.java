/*
 * Robolectric tests of fingerprint enrolment and sign-in. On a finger match the refresh token is
 * encrypted with an Android keystore key and stored in PreferenceStore under BIOMETRIC_* keys, and
 * a later match decrypts it; expired, revoked, cancelled or failing cases renew or clear that
 * data. setUp empties the keystore and makes the shadow fingerprint manager report hardware, one
 * enrolled finger and a secure lock screen. The server tests run an in-process SignInApiServer,
 * reached through the API override preference. Work posted to the main looper runs only when idle
 * or await drains it, so every step that starts a prompt or a callback is followed by one of them.
 */
package app.biometric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import app.config.BrandUtil;
import app.util.DeviceInfo;
import auth.TokenStore;
import com.alvavan.android.ptp.appstartup.AppStartupActivity;
import com.alvavan.android.ptp.branding.BrandUrl;
import com.alvavan.android.ptp.fingerprint.AndroidBiometricsModule;
import com.alvavan.android.ptp.fingerprint.AuthOutcome;
import com.alvavan.android.ptp.fingerprint.FingerprintAuthenticator;
import com.alvavan.android.ptp.fingerprint.FingerprintScanDialogFragment;
import com.alvavan.android.ptp.login.LoginActivity;
import com.alvavan.android.ptp.login.LoginTestSupport;
import com.alvavan.android.ptp.reactnative.SwReactNativeActivity;
import com.alvavan.android.ptp.rnmodule.NativeHybridLogout;
import com.alvavan.globalstockandrewards.R;
import com.facebook.react.ReactApplication;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableMap;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.Security;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;

import keystore.AndroidKeyStoreProvider;
import kotlin.Unit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.util.ReflectionHelpers;
import prefs.PreferenceStore;
import signin.server.SignInApiServer;
import ui.PtpId;

@RunWith(RobolectricTestRunner.class)
public class FingerprintSignInTest {
    /**
     * Every AuthOutcome reported through record, in order, so tests can assert the exact sequence,
     * such as [SUCCESS].
     */
    private final List<AuthOutcome> outcomes = new ArrayList<>();
    /**
     * Expires an hour after the test starts (3_600_000 ms); a successful decrypt returns its two
     * strings joined as "refresh-1|id-1".
     */
    private final RefreshToken token = new RefreshToken("refresh-1", System.currentTimeMillis() + 3_600_000, null, "id-1");
    private FragmentActivity activity;
    private ShadowFingerprintManager sensor;
    private PreferenceStore prefs;
    /**
     * The map decryptRefreshToken last delivered; tests read biometricOperationResult and
     * biometricOperationStatus from it.
     */
    private HashMap<String, Object> result;

    @Before
    public void setUp() throws Exception {
        // The provider must be in place before KeyStore.getInstance("AndroidKeyStore"); tearDown
        // installs it again because one test removes it from Security.
        AndroidKeyStoreProvider.install();
        KeyStore store = keyStore();
        // Deleting every alias keeps keys from an earlier test out of this one; the
        // clearStoredData test expects an empty store afterwards.
        for (String alias : Collections.list(store.aliases())) store.deleteEntry(alias);
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().windowFocusChanged(true).get();
        sensor = Shadow.extract(activity.getSystemService(FingerprintManager.class));
        // Hardware present, one enrolled finger and, two lines down, a secure lock screen: the
        // conditions FingerprintAuthenticator checks, as fingerprintsNeedASecureLockScreen shows.
        sensor.setIsHardwareDetected(true);
        sensor.setDefaultFingerprints(1);
        shadowOf(activity.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
        prefs = new PreferenceStore(activity);
        // Matches the employee id of the server account added in useServer and the
        // BIOMETRIC_EMPLOYEE_ID stored by enrolment.
        TokenStore.INSTANCE.setEmployeeId("1001");
    }

    /**
     * Clears TokenStore's static session so a signed-in state does not carry over into the next
     * test.
     */
    @After
    public void tearDown() {
        AndroidKeyStoreProvider.install();
        TokenStore.INSTANCE.setEmployeeId(null);
        TokenStore.setAccessToken(null);
        TokenStore.INSTANCE.setExpiryDate(null);
    }

    private static KeyStore keyStore() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        return store;
    }

    private static void idle() {
        // Runs main-looper tasks due within the next 100 ms, delayed posts included.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /**
     * Returns Unit so it fits the Kotlin callbacks as a method reference.
     */
    private Unit record(AuthOutcome outcome) {
        outcomes.add(outcome);
        return Unit.INSTANCE;
    }

    private FingerprintScanDialogFragment scanDialog() {
        // The scan dialog shown under this tag, or null while none is attached.
        return (FingerprintScanDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("BIOMETRIC_OPERATION_DIALOG");
    }

    private void enrol() {
        // enroll only shows the scan dialog; the token is encrypted and stored once a test calls
        // sensor.authenticationSucceeds.
        BiometricManager.operations.enroll(activity, token, false, this::record);
        idle();
    }

    private void startDecrypt() {
        BiometricManager.decryptRefreshToken(activity, prefs, map -> {
            result = map;
            return Unit.INSTANCE;
        });
        idle();
    }

    /**
     * Decryption waits for a finger as enrolment does; on success biometricOperationResult holds
     * the plaintext.
     */
    private Object decrypt() {
        startDecrypt();
        sensor.authenticationSucceeds();
        idle();
        return result.get("biometricOperationResult");
    }

    /**
     * A password sign-in made straight against the server, outside the app, to get an access token
     * for enrolThroughServer; an answer without accessToken throws.
     */
    private static String signIn(SignInApiServer server) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(server.baseUrl() + "rest/participant/v4/auth/tokens").openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = connection.getOutputStream()) {
            out.write("{\"authType\":\"CREDENTIALS\",\"accountNumber\":\"jdoe\",\"password\":\"secret\"}".getBytes(StandardCharsets.UTF_8));
        }
        return JsonParser.parseReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))
                .getAsJsonObject().get("accessToken").getAsString();
    }

    /** Points the app's server override at the sign-in API stand-in. */
    private void useServer(SignInApiServer server) {
        // The account's employee id is the "1001" set in setUp.
        server.addAccount("jdoe", "secret", "1001", "Acme");
        BrandUrl.init(BrandUtil.loadBrandConfiguration(activity));
        // commit returns only after the write, so the override is stored before any request goes
        // out.
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putString("PREF_API_SERVER_OVERRIDE", server.baseUrl()).commit();
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
    }

    /** Signs in on the server, then enrols its refresh token the way the app does after a sign-in. */
    private void enrolThroughServer(SignInApiServer server) throws Exception {
        // Renewing an expired enrolment needs this saved username; without one the enrolment is
        // cleared instead, as anExpiredEnrolmentWithNoSavedUsername shows.
        prefs.putString("PREF_SAVED_LOGIN_ACCOUNT_NUMBER_OR_USERNAME", "jdoe");
        TokenStore.setAccessToken(signIn(server));
        // The session stays valid for ten more minutes (600_000 ms), so the app treats the user as
        // signed in.
        TokenStore.INSTANCE.setExpiryDate(new Date(System.currentTimeMillis() + 600_000));

        // authenticate gets a refresh token with this session and then waits for a finger, which
        // scanFinger supplies.
        BiometricAuth.authenticate(activity, false, false, this::record);
        scanFinger(activity);
        idle();
    }

    /**
     * Polls up to 200 times, 25 ms apart (about 5 s), draining the main looper each time because
     * server replies arrive on other threads; the final assert fails the test if the condition
     * never held.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void enrolFetchesARefreshTokenAndEncryptsItWithTheFingerprintKey() throws Exception {
        try (SignInApiServer server = new SignInApiServer()) {
            useServer(server);
            enrolThroughServer(server);
        }

        assertEquals(List.of(AuthOutcome.SUCCESS), outcomes);
        assertFalse(BiometricManager.isPromptVisible(activity));
        assertEquals("1001", prefs.getString("BIOMETRIC_EMPLOYEE_ID"));
        // The stored expiry comes from the server's token and lies more than a day (86_400_000 ms)
        // ahead, unlike the one-hour token field.
        assertTrue(prefs.getLong("BIOMETRIC_REFRESH_TOKEN_EXPIRY") > System.currentTimeMillis() + 86_400_000);
        assertTrue(BiometricManager.hasCredentials(prefs) && BiometricManager.operations.isEnrolled(prefs));
    }

    @Test
    public void anExpiredEnrolmentIsRenewedAfterASignIn() throws Exception {
        try (SignInApiServer server = new SignInApiServer()) {
            useServer(server);
            enrolThroughServer(server);
            // Backdating the expiry by one second makes the enrolment count as expired.
            prefs.putLong("BIOMETRIC_REFRESH_TOKEN_EXPIRY", System.currentTimeMillis() - 1000);
            boolean[] done = {false};

            BiometricAuth.verifyFingerprint(activity, () -> {
                done[0] = true;
                return Unit.INSTANCE;
            });
            // The renewal dialog opens only after server work, so the test waits for its view
            // rather than idling once.
            await(() -> scanDialog() != null && scanDialog().getView() != null);
            TextView title = scanDialog().requireView().findViewById(R.id.alertDialogTitle);
            // The title names a renewal, not a plain scan.
            assertEquals(activity.getString(R.string.fingerprint_renew_refresh_token_title), title.getText().toString());
            sensor.authenticationSucceeds();
            await(() -> done[0]);
        }

        // Renewal stored a new expiry in the future and kept the credentials.
        assertFalse(BiometricManager.isRefreshTokenExpired(prefs));
        assertTrue(BiometricManager.hasCredentials(prefs));
    }

    @Test
    public void anExpiredEnrolmentWithNoSavedUsernameIsClearedAndTheGateGoesOn() {
        enrol();
        sensor.authenticationSucceeds();
        idle();
        prefs.putLong("BIOMETRIC_REFRESH_TOKEN_EXPIRY", System.currentTimeMillis() - 1000);
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
        boolean[] done = {false};

        BiometricAuth.verifyFingerprint(activity, () -> {
            done[0] = true;
            return Unit.INSTANCE;
        });

        // done is true with no idle in between, so without a saved username the callback ran
        // before verifyFingerprint returned, and the enrolment is gone.
        assertTrue(done[0]);
        assertFalse(BiometricManager.hasCredentials(prefs));
    }

    /** Starts the app as the launcher does; the terms and the permissions review were seen before. */
    private LoginActivity startApp() {
        // These stored values mark the terms and the permissions review as done, so startup goes
        // straight to LoginActivity.
        prefs.putString("TERMS_AND_CONDITION_BARCLAYS", "BARCLAYS_TERMS_CONDITIONS_AGREED_V1");
        prefs.putBoolean("PERMISSIONS_REVIEWED_BARCLAYS", true);
        return next(Robolectric.setupActivity(AppStartupActivity.class), LoginActivity.class);
    }

    /**
     * Takes the last intent the activity started, checks that its component names the expected
     * screen, and builds the new activity from that very intent so its extras reach it.
     */
    private static <T extends Activity> T next(Activity from, Class<T> screen) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().windowFocusChanged(true).get();
    }

    /** Matches the finger once the scan dialog of the given screen listens. */
    private void scanFinger(FragmentActivity screen) throws InterruptedException {
        // Later scanDialog calls look in this screen's fragment manager.
        activity = screen;
        // authenticationSucceeds needs a registered callback, which the shadow keeps in the static
        // pendingCallback; without one it throws IllegalStateException, as the cancel test shows.
        await(() -> scanDialog() != null
                && ReflectionHelpers.<Object>getStaticField(ShadowFingerprintManager.class, "pendingCallback") != null);
        sensor.authenticationSucceeds();
    }

    /**
     * From the app's start: a password sign-in, enrolment from the React Native screen and a
     * log-out; on the new login screen the fingerprint button is tapped and the finger matched.
     */
    private LoginActivity fingerprintSignIn(SignInApiServer server, boolean revoke) throws Exception {
        LoginTestSupport.mainThreadRetrofitCallbacks();
        useServer(server);
        LoginActivity login = startApp();
        LoginTestSupport.enterUsername(login, "jdoe");
        LoginTestSupport.enterPassword(login, "secret");
        // The login screen finishes once the password sign-in has succeeded.
        await(login::isFinishing);
        SwReactNativeActivity screen = next(login, SwReactNativeActivity.class);
        ReactContext react = ((ReactApplication) screen.getApplication()).getReactNativeHost()
                .getReactInstanceManager().getCurrentReactContext();
        Object[][] enrolled = new Object[1][];
        // The React Native module enrols the finger; its callback gets the result map as its first
        // argument, checked below for fingerprintEnabled.
        react.getNativeModule(AndroidBiometricsModule.class).requestAndSaveRefreshToken(false, args -> enrolled[0] = args);
        scanFinger(screen);
        await(() -> enrolled[0] != null);
        assertEquals(true, ((ReadableMap) enrolled[0][0]).toHashMap().get("fingerprintEnabled"));
        if (revoke) {
            // Revoking deletes this device's refresh token on the server with the current
            // session's authorization; 204 means it is gone, so the fingerprint sign-in that
            // follows is refused.
            HttpURLConnection connection = (HttpURLConnection) new URL(server.baseUrl()
                    + "rest/participant/v2/auth/refresh-tokens/" + DeviceInfo.INSTANCE.buildClientId(screen, null)).openConnection();
            connection.setRequestMethod("DELETE");
            connection.setRequestProperty("Authorization", TokenStore.authorizationHeader());
            assertEquals(204, connection.getResponseCode());
        }
        // The log-out leads the screen to open a new LoginActivity.
        react.getNativeModule(NativeHybridLogout.class).logout(false);

        LoginActivity again = next(screen, LoginActivity.class);
        View username = again.getSupportFragmentManager().findFragmentByTag("USERNAME_ENTRY_FRAGMENT_SIGN_IN").requireView();
        assertEquals("jdoe", ((TextView) username.findViewById(PtpId.INPUT)).getText().toString());
        // After a log-out the prompt waits for the button.
        username.findViewById(PtpId.BIOMETRIC_BUTTON).performClick();
        scanFinger(again);
        return again;
    }

    private static long refreshTokenSignIns(SignInApiServer server) {
        // Counts only refresh-token sign-ins, which is how a fingerprint sign-in reaches the
        // server; password sign-ins send authType CREDENTIALS.
        return server.tokenRequests().stream().filter(r -> r.get("authType").getAsString().equals("REFRESH_TOKEN")).count();
    }

    @Test
    public void afterALogOutOrARelaunchTheLoginScreenSignsInWithTheFingerprint() throws Exception {
        try (SignInApiServer server = new SignInApiServer()) {
            LoginActivity login = fingerprintSignIn(server, false);
            await(login::isFinishing);
            next(login, SwReactNativeActivity.class);
            // One fingerprint sign-in so far; the relaunch below must add a second.
            assertEquals(1, refreshTokenSignIns(server));

            // A relaunch starts a new process, which holds no session; the prompt opens by itself.
            TokenStore.setAccessToken(null);
            TokenStore.INSTANCE.setEmployeeId(null);
            LoginActivity relaunched = startApp();
            scanFinger(relaunched);
            await(relaunched::isFinishing);
            next(relaunched, SwReactNativeActivity.class);
            assertEquals(2, refreshTokenSignIns(server));
        }
    }

    @Test
    public void aRevokedRefreshTokenShowsItsAlertAndClearsTheBiometricData() throws Exception {
        try (SignInApiServer server = new SignInApiServer()) {
            LoginActivity login = fingerprintSignIn(server, true);
            // The refused refresh token shows the login error alert; the test waits for it because
            // the server's answer arrives off the main thread.
            await(() -> login.getSupportFragmentManager().findFragmentByTag("LOGIN_ERROR_ALERT_FRAGMENT") != null);

            // The biometric data is cleared and the login screen stays open for a password.
            assertFalse(BiometricManager.hasCredentials(prefs));
            assertFalse(login.isFinishing());
        }
    }

    @Test
    public void verifyUserShowsTheTransactionDialogWithoutCrypto() {
        // verifyUser checks only the finger, with no key or token, and shows the transaction
        // title.
        BiometricManager.operations.verifyUser(activity, this::record);
        idle();
        TextView title = scanDialog().requireView().findViewById(R.id.alertDialogTitle);
        assertEquals(activity.getString(R.string.fingerprint_scan_complete_transaction_title_text), title.getText().toString());
        sensor.authenticationSucceeds();
        idle();

        assertEquals(List.of(AuthOutcome.SUCCESS), outcomes);
    }

    @Test
    public void clearStoredDataRemovesTheKeysAndTheKeystoreKey() throws Exception {
        enrol();
        sensor.authenticationSucceeds();
        idle();

        BiometricManager.clearStoredData(activity);
        // All three string keys are gone, the expiry reads as getLong's default 0 and the keystore
        // holds no key.
        for (String key : List.of("BIOMETRIC_EMPLOYEE_ID", "BIOMETRIC_REFRESH_TOKEN", "BIOMETRIC_REFRESH_TOKEN_INIT_VECTOR")) {
            assertNull(prefs.getString(key));
        }
        assertEquals(0L, prefs.getLong("BIOMETRIC_REFRESH_TOKEN_EXPIRY"));
        assertEquals(0, keyStore().size());
    }

    @Test
    public void fingerprintsNeedASecureLockScreen() {
        // With an insecure lock screen, hasEnrolledFingerprints reports false even though one
        // finger is enrolled.
        shadowOf(activity.getSystemService(KeyguardManager.class)).setIsDeviceSecure(false);

        assertTrue(FingerprintAuthenticator.isHardwareAvailable(activity));
        assertFalse(FingerprintAuthenticator.isDeviceSecure(activity));
        assertFalse(FingerprintAuthenticator.hasEnrolledFingerprints(activity));
    }

    @Test
    public void blankTokensAreNotEnrolled() {
        // A token and id of only whitespace fail at once with FAILED and store nothing, without
        // any scan.
        BiometricManager.operations.enroll(activity, new RefreshToken(" ", token.getExpiryUTC(), null, " "), false, this::record);
        idle();

        assertEquals(List.of(AuthOutcome.FAILED), outcomes);
        assertNull(prefs.getString("BIOMETRIC_REFRESH_TOKEN"));
    }

    @Test
    public void cancellingTheScanDialogCancelsTheOperationAndStopsTheSensor() {
        enrol();
        scanDialog().requireView().findViewById(R.id.fingerprint_scan_cancel_button).performClick();
        idle();

        // The shadow throws because no callback is registered any more, which shows the sensor
        // stopped listening.
        assertThrows(IllegalStateException.class, sensor::authenticationSucceeds);

        assertEquals(List.of(AuthOutcome.CANCELLED), outcomes);
        assertNull(prefs.getString("BIOMETRIC_REFRESH_TOKEN"));
    }

    @Test
    public void keystoreRejectingTheEncryptionRenewsTheKeyAndScansAgain() throws Exception {
        enrol();
        // Removing the key between enrolment and the match makes the first encryption fail. The
        // dialog asks for the finger again, the second match succeeds with a new key, and the
        // token still decrypts.
        keyStore().deleteEntry("ALVAVAN_SHAREWORKS");
        sensor.authenticationSucceeds();
        idle();
        TextView action = scanDialog().requireView().findViewById(R.id.fingerprint_scan_action_message);
        assertEquals(activity.getString(R.string.fingerprint_scan_not_recognized), action.getText().toString());
        sensor.authenticationSucceeds();
        idle();

        assertEquals(List.of(AuthOutcome.SUCCESS), outcomes);
        assertEquals("refresh-1|id-1", decrypt());
    }

    @Test
    public void permanentLockoutDuringSignInReportsItsReason() {
        enrol();
        sensor.authenticationSucceeds();
        idle();

        startDecrypt();
        // The lockout error is delivered straight to the registered callback.
        ReflectionHelpers.<FingerprintManager.AuthenticationCallback>getStaticField(ShadowFingerprintManager.class, "pendingCallback")
                .onAuthenticationError(FingerprintManager.FINGERPRINT_ERROR_LOCKOUT_PERMANENT, "Locked out");
        idle();

        assertEquals(AuthOutcome.FAILED, result.get("biometricOperationStatus"));
        // The map carries the status FAILED and the specific lockout reason.
        assertEquals(FingerprintAuthenticator.AuthResult.ERROR_FINGERPRINT_LOCKOUT_PERMANENT, result.get("biometricOperationResult"));
    }

    @Test
    public void disablingWithoutAKeystoreStillClearsTheStoredData() {
        prefs.putString("BIOMETRIC_REFRESH_TOKEN", "stored");
        // With the keystore provider gone, clearing must still remove the stored token; tearDown
        // reinstalls the provider.
        Security.removeProvider("AndroidKeyStore");

        BiometricManager.clearStoredData(activity);
        assertNull(prefs.getString("BIOMETRIC_REFRESH_TOKEN"));
    }
}
