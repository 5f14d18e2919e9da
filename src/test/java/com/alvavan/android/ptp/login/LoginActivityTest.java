/*
 * Robolectric tests that drive LoginActivity through its username, password and code steps against
 * a local SignInApiServer, then check what the server received, which alert appears and whether
 * the screen hands off to SwReactNativeActivity. setUp loads the brand, points the app's server
 * override at a fresh server that accepts version 1.0.0 and clears TokenStore, and tearDown closes
 * the server and restores a NullCredentialProvider. Each test must call launch or build its own
 * controller before the enter helpers run, because they read the activity field. The steps advance
 * asynchronously, so every helper waits through LoginTestSupport.await before it touches a
 * fragment.
 */
package com.alvavan.android.ptp.login;

import static com.alvavan.android.ptp.login.LoginTestSupport.analyticsOnPauseAndResume;
import static com.alvavan.android.ptp.login.LoginTestSupport.await;
import static com.alvavan.android.ptp.login.LoginTestSupport.context;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.alvavan.android.ptp.reactnative.SwReactNativeActivity;
import com.alvavan.globalstockandrewards.R;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.JsonObject;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.nio.charset.StandardCharsets;
import java.util.List;

import app.credential.CredentialManager;
import app.credential.CredentialProvider;
import app.credential.NullCredentialProvider;
import app.credential2.Credential;
import app.ui.ids.SessionStore;
import app.ui.ids.ViewIds;
import auth.TokenStore;
import prefs.PreferenceStore;
import signin.server.SignInApiServer;
import ui.PtpId;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    /**
     * Fresh for each test; tokenRequests returns every sign-in request body in arrival order, and
     * the assertions index into that order.
     */
    private SignInApiServer server;
    /**
     * Set by launch or by a test that keeps its own controller; the helpers read it, so they fail
     * in a test that has not launched yet.
     */
    private LoginActivity activity;

    @Before
    public void setUp() throws Exception {
        LoginTestSupport.loadBrand();
        server = new SignInApiServer();
        server.setMinimumAppVersion("1.0.0");
        LoginTestSupport.pointAt(server);
        // Clearing both the token and its expiry means no test starts with a session stored by the
        // one before.
        TokenStore.setAccessToken(null);
        TokenStore.INSTANCE.setExpiryDate(null);
    }

    @After
    public void tearDown() {
        server.close();
        // CredentialManager.INSTANCE is shared by the whole process, so a provider installed by
        // storeDeviceCredential would otherwise leak into later tests.
        CredentialManager.INSTANCE.setProvider(new NullCredentialProvider());
    }

    /** A device credential stored for every username, with the given security code. */
    private static void storeDeviceCredential(String securityCode) {
        // The credential has a fixed type and id, and generateOtp returns the given code, which
        // may be null.
        Credential credential = new Credential() {
            public String getCredentialType() { return "TOTP"; }
            public String getCredentialId() { return "VSMT12345678"; }
            public String generateOtp(Context context) { return securityCode; }
            public JSONObject export(Context context) { return new JSONObject(); }
        };
        // The same credential comes back for any username, and the create, delete and store calls
        // do nothing, so only the fields the sign-in request carries are observable.
        CredentialManager.INSTANCE.setProvider(new CredentialProvider() {
            public Credential getCredential(String username) { return credential; }
            public void deleteCredential(String credentialId) { }
            public void createCredential(String activationCode, String tokenPrefix, com.facebook.react.bridge.Promise promise) { }
            public String getSecurityCode(Credential c) { return securityCode; }
            public void storeCredentialId(String credentialId) { }
        });
    }

    /**
     * Signs in with a password while a device credential is stored and returns the first token
     * request, the one that should carry the credential fields; passing null lets a caller check
     * that both fields are left out.
     */
    private JsonObject signInWithDeviceCredential(String securityCode) throws Exception {
        server.addAccount("jdoe", "secret", "1001", "Acme");
        storeDeviceCredential(securityCode);
        launch();
        enterUsername("jdoe");
        enterPassword("secret");
        awaitReactNativeScreen();
        return server.tokenRequests().get(0);
    }

    private void launch() {
        // setup runs create, start and resume, so the username step's fragment is attached by the
        // time this returns.
        activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    private Fragment fragment(String tag) {
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /**
     * Looks the fragment up again on each call; a fragment that is added but not yet resumed
     * counts as false, which is the state await waits past.
     */
    private boolean resumed(String tag) {
        return fragment(tag) != null && fragment(tag).isResumed();
    }

    private void enterUsername(String name) {
        LoginTestSupport.enterUsername(activity, name);
    }

    private void enterPassword(String password) throws InterruptedException {
        LoginTestSupport.enterPassword(activity, password);
    }

    private void enterCode(String code) throws InterruptedException {
        // The code step appears only after the password request has been answered, so its view is
        // read only once it has resumed.
        await(() -> resumed("TOTP_ENTRY_FRAGMENT_SIGN_IN"));
        View view = fragment("TOTP_ENTRY_FRAGMENT_SIGN_IN").requireView();
        ((TextInputEditText) view.findViewById(ViewIds.codeInput)).setText(code);
        view.findViewById(ViewIds.submitButton).performClick();
    }

    private void awaitReactNativeScreen() throws InterruptedException {
        // A successful sign-in finishes the login screen, and the started intent is read only
        // after that has happened.
        await(() -> activity.isFinishing());
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(SwReactNativeActivity.class.getName(), started.getComponent().getClassName());
        // 0 is only the fallback for a missing extra, so an intent without the 900-second timeout
        // fails this check.
        assertEquals(900L, started.getLongExtra("INACTIVITY_TIMEOUT_SECONDS", 0));
    }

    private DialogFragment alert() throws InterruptedException {
        // Waiting for the view as well as the fragment ensures that text() can read the dialog's
        // fields.
        await(() -> fragment("LOGIN_ERROR_ALERT_FRAGMENT") != null && fragment("LOGIN_ERROR_ALERT_FRAGMENT").getView() != null);
        return (DialogFragment) fragment("LOGIN_ERROR_ALERT_FRAGMENT");
    }

    private static String text(DialogFragment dialog, int id) {
        return ((TextView) dialog.requireView().findViewById(id)).getText().toString();
    }

    @Test
    public void opensOnTheUsernameStepWithTheSavedUsernameMenuAndFooter() {
        // commit writes synchronously, so the saved username is stored before the activity is
        // built.
        PreferenceManager.getDefaultSharedPreferences(context()).edit()
                .putString("PREF_SAVED_LOGIN_ACCOUNT_NUMBER_OR_USERNAME", "jdoe").commit();
        launch();

        Fragment username = fragment("USERNAME_ENTRY_FRAGMENT_SIGN_IN");
        assertTrue(username.isVisible());
        assertEquals("jdoe", ((TextView) username.requireView().findViewById(PtpId.INPUT)).getText().toString());
        assertNotNull(((Toolbar) activity.findViewById(R.id.login_toolbar)).getMenu().findItem(R.id.login_menuSettings));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.login_needHelpSigningIn).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.login_privacyPolicy).getVisibility());
    }

    @Test
    public void passwordSignInStoresTheSessionAndOpensTheReactNativeScreen() throws Exception {
        server.addAccount("jdoe", "secret", "1001", "Acme");
        launch();

        enterUsername("jdoe");
        enterPassword("secret");
        awaitReactNativeScreen();

        List<JsonObject> requests = server.tokenRequests();
        assertEquals(1, requests.size());
        assertEquals("CREDENTIALS", requests.get(0).get("authType").getAsString());
        assertEquals("jdoe", requests.get(0).get("accountNumber").getAsString());
        assertTrue(server.isAccessTokenLive(TokenStore.INSTANCE.getAccessToken()));
        assertEquals(TokenStore.INSTANCE.getAccessToken(), SessionStore.getInstance().getJwt());
        assertEquals("1001", TokenStore.INSTANCE.getEmployeeId());
        // The entered username is saved under the key the first test seeds, which is how a later
        // launch gets it prefilled.
        assertEquals("jdoe", new PreferenceStore(context()).getString("PREF_SAVED_LOGIN_ACCOUNT_NUMBER_OR_USERNAME"));
    }

    @Test
    public void anEmptyUsernameShowsTheFieldError() {
        launch();
        // Three spaces count as empty: the field error shows and no password step is added.
        enterUsername("   ");

        TextInputLayout layout = fragment("USERNAME_ENTRY_FRAGMENT_SIGN_IN").requireView().findViewById(PtpId.INPUT_LAYOUT);
        assertEquals(context().getString(R.string.login_accountNumberOrUsernameOrEmail_missing), String.valueOf(layout.getError()));
        assertNull(fragment("PASSWORD_ENTRY_FRAGMENT_SIGN_IN"));
    }

    @Test
    public void offlineShowsTheNetworkAlertAndSendsNothing() throws Exception {
        server.addAccount("jdoe", "secret", "1001", "Acme");
        launch();
        ConnectivityManager connectivity = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the device looks offline; the server still has the account, so an
        // empty request list shows the app stopped before sending anything.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        enterUsername("jdoe");
        enterPassword("secret");

        assertEquals(context().getString(R.string.login_failureNetworkError), text(alert(), R.id.alertDialogTitle));
        assertTrue(server.tokenRequests().isEmpty());
    }

    @Test
    public void anEmailWithoutAnIdentityProviderGoesToThePasswordStep() throws Exception {
        launch();
        // No identity provider is registered for this domain, so the flow falls back to the
        // password step, and that step shows the entered address.
        enterUsername("jane@acme.example");

        await(() -> resumed("PASSWORD_ENTRY_FRAGMENT_SIGN_IN"));
        TextView domain = fragment("PASSWORD_ENTRY_FRAGMENT_SIGN_IN").requireView().findViewById(ViewIds.domainText);
        assertEquals("jane@acme.example", domain.getText().toString());
    }

    @Test
    public void totpStepResendsThePasswordWithTheCodeAndLetsTheUserRetry() throws Exception {
        // The secret's ASCII bytes are given to the server's TOTP account, and the valid code is
        // computed from the current time with the server's own totp helper.
        byte[] secret = "12345678901234567890".getBytes(StandardCharsets.US_ASCII);
        server.addTotpAccount("tuser", "pw", "2002", "Acme", secret);
        launch();

        enterUsername("tuser");
        enterPassword("pw");
        String valid = SignInApiServer.totp(secret, System.currentTimeMillis());
        // Sends 000000 unless that happens to be the valid code, in which case it sends 111111, so
        // the first code is always wrong.
        enterCode(valid.equals("000000") ? "111111" : "000000");
        // A rejected code opens the info dialog and must also end the step's loading state, so the
        // user can type again.
        await(() -> fragment("TOTP_INFO_DIALOG_FRAGMENT") != null);
        assertFalse(((SignInTOTPFragment) fragment("TOTP_ENTRY_FRAGMENT_SIGN_IN")).isLoading());

        // Recomputed rather than reused, so a time step passing after the first computation cannot
        // make the code stale.
        enterCode(SignInApiServer.totp(secret, System.currentTimeMillis()));
        awaitReactNativeScreen();

        List<JsonObject> requests = server.tokenRequests();
        // Three requests: the password alone, the password with the wrong code, and the password
        // with the right code.
        assertEquals(3, requests.size());
        assertFalse(requests.get(0).has("totp"));
        // The retry shares the second request's rsaTransactionId and sends the password again, so
        // it continues the same transaction.
        assertEquals(requests.get(1).get("rsaTransactionId"), requests.get(2).get("rsaTransactionId"));
        assertEquals("pw", requests.get(2).get("password").getAsString());
        assertTrue(SessionStore.getInstance().isMfaDone());
    }

    @Test
    public void aLockedAccountShowsTheLockedAlert() throws Exception {
        server.addLockedAccount("locked", "pw", "3003", "Acme");
        launch();

        enterUsername("locked");
        enterPassword("pw");

        assertEquals(context().getString(R.string.login_error_locked_account_title), text(alert(), R.id.alertDialogTitle));
    }

    @Test
    public void aServerErrorShowsItsAlertAndTheSignInStaysOpen() throws Exception {
        server.addAccount("jdoe", "secret", "1001", "Acme");
        // A controller is kept, unlike in launch, so that the activity can be recreated later.
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        activity = controller.get();

        enterUsername("jdoe");
        enterPassword("wrong");

        DialogFragment alert = alert();
        assertEquals(context().getString(R.string.login_failureInvalidCredentials_title), text(alert, R.id.alertDialogTitle));
        assertEquals(context().getString(R.string.login_failureInvalidCredentials), text(alert, R.id.alertDialogMessage));
        assertFalse(activity.isFinishing());

        // A rotation brings back the same alert.
        activity = controller.recreate().get();
        alert = alert();
        assertEquals(context().getString(R.string.login_failureInvalidCredentials_title), text(alert, R.id.alertDialogTitle));
        assertEquals(context().getString(R.string.login_failureInvalidCredentials), text(alert, R.id.alertDialogMessage));
    }

    @Test
    public void theLoginScreenStopsAnalyticsOnPauseAndStartsItAgainOnResume() {
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        // Only the first three Analytics messages are compared; anything logged after them is not
        // checked.
        assertEquals(List.of("stop", "start", "activity LoginActivity"), analyticsOnPauseAndResume(controller).subList(0, 3));
    }

    @Test
    public void anAppVersionBelowTheSupportedOneShowsTheUpgradeAlert() throws Exception {
        // A minimum above the app's version makes the version check fail at launch, so the alert
        // shows without any input.
        server.setMinimumAppVersion("99.0.0");
        launch();

        DialogFragment alert = alert();
        String appName = context().getString(R.string.app_name);
        assertEquals(context().getString(R.string.app_upgrade_alert_title_update_APP_NAME, appName), text(alert, R.id.alertDialogTitle));
        // The alert cannot be cancelled, and its positive button opens the store page for the
        // app's package.
        assertFalse(alert.isCancelable());
        alert.requireView().findViewById(R.id.alertDialogHorizontalPositiveButton).performClick();
        assertEquals("market://details?id=com.alvavan.globalstockandrewards", shadowOf(activity).getNextStartedActivity().getDataString());
    }
    @Test
    public void aStoredDeviceCredentialGoesWithThePassword() throws Exception {
        JsonObject request = signInWithDeviceCredential("123456");

        // Both values come from the anonymous credential built in storeDeviceCredential.
        assertEquals("VSMT12345678", request.get("deviceCredentialId").getAsString());
        assertEquals("123456", request.get("deviceSecurityCode").getAsString());
    }

    @Test
    public void aDeviceCredentialWithoutASecurityCodeIsLeftOut() throws Exception {
        JsonObject request = signInWithDeviceCredential(null);

        // With a null security code neither field is sent, not even the id that the credential
        // still has.
        assertFalse(request.has("deviceSecurityCode"));
        assertFalse(request.has("deviceCredentialId"));
    }
}
