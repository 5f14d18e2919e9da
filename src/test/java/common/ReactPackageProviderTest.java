/*
 * Drives the app's React Native native modules as the JS bridge would. Each test starts the React
 * Native screen, takes its React context from the application's React Native host and fetches
 * modules from it by class. Callback arguments and promise outcomes are collected in lists in call
 * order. Dialogs are reached through the fragment manager after idling the main looper, started
 * activities through the activity shadow, and analytics through the log. The API server preference
 * points at a closed local port unless a test starts its own sign-in server and overrides it.
 */
package common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.EditText;


import app.util.DeviceInfo;
import auth.TokenStore;

import com.alvavan.android.ptp.analytics.AnalyticsModule;
import com.alvavan.android.ptp.fingerprint.AndroidBiometricsModule;
import com.alvavan.android.ptp.login.LoginActivity;
import com.alvavan.android.ptp.reactnative.SwMainApplication;
import com.alvavan.android.ptp.reactnative.SwReactNativeActivity;
import com.alvavan.android.ptp.rnmodule.AndroidSettingsModule;
import com.alvavan.android.ptp.rnmodule.NativeHybridLogout;
import com.alvavan.android.ptp.rnmodule.alertwithpassword.AlertWithPasswordAndroidModule;
import com.alvavan.globalstockandrewards.R;
import com.facebook.react.ReactApplication;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableMap;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import prefs.PreferenceStore;
import signin.server.SignInApiServer;

/** The app's native modules, reached from the React context of the React Native screen as the JS bridge would. */
@RunWith(RobolectricTestRunner.class)
@Config(application = SwMainApplication.class)
public class ReactPackageProviderTest {
    /**
     * The controller lets a test drive the screen's lifecycle, as the no-screen biometrics test
     * does by destroying it.
     */
    private ActivityController<SwReactNativeActivity> controller;
    private SwReactNativeActivity activity;
    private ReactContext reactContext;
    /**
     * Holds the arguments of every callback invocation in order, shared by all modules under test.
     */
    private final List<Object[]> callbackResults = new ArrayList<>();

    @Before
    public void startReactNativeScreen() throws Exception {
        // The logout request goes to a local port where nothing listens; its outcome is ignored.
        int closedPort;
        // Binding port 0 picks a free port; closing the socket leaves nothing listening there, so
        // connections to it are refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // commit writes synchronously, so the override is in place before the screen is built.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("PREF_API_SERVER_OVERRIDE", "http://127.0.0.1:" + closedPort).commit();
        // setup runs the activity through create, start, resume and visible.
        controller = Robolectric.buildActivity(SwReactNativeActivity.class).setup();
        activity = controller.get();
        // Modules are looked up in the React context that is current after setup, so every test
        // depends on the host having built it by then.
        reactContext = ((ReactApplication) activity.getApplication()).getReactNativeHost()
                .getReactInstanceManager().getCurrentReactContext();
    }

    private <T extends NativeModule> T module(Class<T> type) {
        return reactContext.getNativeModule(type);
    }

    @Test
    public void hostRegistersEveryAppModule() {
        // getName gives the name JS uses to reach each module; the expected array fixes those
        // names and their order.
        String[] names = {
                module(AndroidBiometricsModule.class).getName(),
                module(AlertWithPasswordAndroidModule.class).getName(),
                module(NativeHybridLogout.class).getName(),
                module(AndroidSettingsModule.class).getName(),
                module(AnalyticsModule.class).getName()};
        assertArrayEquals(new String[]{"AndroidBiometrics", "AlertWithPasswordAndroid", "NativeHybridLogout",
                "AndroidSettings", "SwAnalytics"}, names);
    }

    private Dialog showPasswordAlert(boolean withCallback) {
        // The config carries what JS would send: title, message, both button labels and the input
        // hint.
        ReadableMap config = JavaOnlyMap.of("title", "Confirm", "message", "Enter your password",
                "buttonPositive", "OK", "buttonNegative", "Cancel", "passwordHint", "Password");
        // Passing null checks that the module copes with no callback.
        module(AlertWithPasswordAndroidModule.class).showAlert(config,
                withCallback ? args -> callbackResults.add(args) : null);
        // Idling lets the dialog fragment transaction commit so the fragment can be found by its
        // tag.
        shadowOf(Looper.getMainLooper()).idle();
        return ((androidx.fragment.app.DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("PASSWORD_INPUT_DIALOG_FRAGMENT")).getDialog();
    }

    @Test
    public void passwordAlertReportsTheTypedPassword() {
        Dialog dialog = showPasswordAlert(true);
        ((EditText) dialog.findViewById(R.id.enter_password_dialog_password)).setText("s3cret");
        dialog.findViewById(R.id.alertDialogHorizontalPositiveButton).performClick();

        // The callback gets the event name, the button constant and the typed password, in that
        // order.
        assertArrayEquals(new Object[]{"buttonClicked", DialogInterface.BUTTON_POSITIVE, "s3cret"}, callbackResults.get(0));
        // The module's constants expose the same button values so JS can compare against them.
        assertEquals(DialogInterface.BUTTON_NEGATIVE,
                module(AlertWithPasswordAndroidModule.class).getConstants().get("buttonNegative"));
    }

    @Test
    public void passwordAlertWithoutCallbackStillShowsAndCloses() {
        Dialog dialog = showPasswordAlert(false);
        assertTrue(dialog.isShowing());
        // Idling after the click lets the dismissal be processed before the dialog is checked as
        // closed.
        dialog.findViewById(R.id.alertDialogHorizontalNegativeButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(!dialog.isShowing());
    }

    @Test
    public void hybridLogoutReturnsToLoginWithTheTimeoutMessage() {
        // An access token is set so logout runs as it would for a signed-in user.
        TokenStore.INSTANCE.setAccessToken("access-token");
        // Passing true selects the inactivity-timeout message, which the login screen receives as
        // the ENTRY_MESSAGE extra.
        module(NativeHybridLogout.class).logout(true);

        Intent login = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals(activity.getString(R.string.login_logoutMessage_inactivityTimeout), login.getStringExtra("ENTRY_MESSAGE"));
        // The React screen finishes itself after starting the login screen.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void settingsModuleOpensSecuritySettings() {
        module(AndroidSettingsModule.class).openSecuritySection();
        assertEquals(Settings.ACTION_SECURITY_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void analyticsCallsReachTheProvider() {
        AnalyticsModule analytics = module(AnalyticsModule.class);
        // Clearing the log keeps entries written during startup out of the list checked below.
        ShadowLog.clear();
        analytics.trackDetailedEvent("login", "tap", "help", JavaOnlyMap.of("screen", "password"));
        analytics.trackEvent("login", "submit", JavaOnlyMap.of());
        analytics.trackScreen("Portfolio", JavaOnlyMap.of());
        analytics.switchAccount("acme");

        List<String> logged = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Analytics")) {
            logged.add(item.msg);
        }
        // Each call logs one line under the Analytics tag in call order. The detailed event joins
        // category, action and label with slashes, and switchAccount is logged as logout.
        assertEquals(List.of("event login/tap/help {screen=password}", "event login/submit {}", "screen Portfolio {}",
                "logout acme"), logged);
    }

    /**
     * Records every settlement of the promise in order; a rejection is stored as reject: plus its
     * code, dropping the message and throwable.
     */
    private static class RecordingPromise implements Promise {
        final List<Object> settled = new ArrayList<>();

        @Override public void resolve(Object value) { settled.add(value); }
        @Override public void reject(String code, String message) { settled.add("reject:" + code); }
        @Override public void reject(String code, Throwable throwable) { settled.add("reject:" + code); }
        @Override public void reject(String code, String message, Throwable throwable) { settled.add("reject:" + code); }
    }

    @Test
    public void biometricsModuleSettlesEachCall() {
        // The employee ID is cleared before the calls, and with it cleared the refresh-token call
        // below is expected to report errorWhileEnabling.
        TokenStore.INSTANCE.setEmployeeId(null);
        // A fixed Android ID makes the device ID predictable: getDeviceID must resolve to it
        // followed by an underscore.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
        AndroidBiometricsModule biometrics = module(AndroidBiometricsModule.class);
        RecordingPromise promise = new RecordingPromise();
        // Results are read by position without idling, so each call must settle before it returns.
        // Callback 0 is the authentication state and callback 1 the refresh-token setup; promise
        // entries 0, 1 and 2 come from isEnrolledAsync, getDeviceID and the verification call.
        biometrics.getBiometricAuthenticationState(args -> callbackResults.add(args));
        biometrics.isEnrolledAsync(promise);
        biometrics.getDeviceID(promise);
        biometrics.requestAndSaveRefreshToken(false, args -> callbackResults.add(args));
        biometrics.verifyUserWithBiometricAuthentication(promise);

        HashMap<String, Object> state = ((ReadableMap) callbackResults.get(0)[0]).toHashMap();
        assertEquals(false, state.get("fingerprintEnabled"));
        assertEquals(false, promise.settled.get(0));
        assertTrue(((String) promise.settled.get(1)).startsWith("a1b2c3d4_"));
        HashMap<String, Object> setup = ((ReadableMap) callbackResults.get(1)[0]).toHashMap();
        assertEquals(true, setup.get("errorWhileEnabling"));
        assertEquals("reject:BIOMETRIC_GENERIC_ERROR", promise.settled.get(2));
    }

    @Test
    public void disablingWithPromptAndNoScreenStillReportsTheClearedState() {
        // Destroying the screen first checks that disabling with a prompt still calls back with
        // fingerprintEnabled false when no activity is available.
        controller.pause().stop().destroy();
        module(AndroidBiometricsModule.class).disableBiometricAuthentication(true, args -> callbackResults.add(args));
        assertNotNull(callbackResults.get(0)[0]);
        assertEquals(false, ((ReadableMap) callbackResults.get(0)[0]).toHashMap().get("fingerprintEnabled"));
    }

    /**
     * Posts JSON with an optional bearer token and returns the parsed body, or null for any
     * non-2xx status; the test below uses null to detect a refused refresh token.
     */
    private static JsonObject post(String url, String accessToken, JsonObject body) throws IOException {
        Request.Builder request = new Request.Builder().url(url)
                .post(RequestBody.create(body.toString(), MediaType.get("application/json")));
        if (accessToken != null) {
            request.header("Authorization", "Bearer " + accessToken);
        }
        try (Response response = new OkHttpClient().newCall(request.build()).execute()) {
            return response.isSuccessful() ? JsonParser.parseString(response.body().string()).getAsJsonObject() : null;
        }
    }

    @Test
    public void disablingWithPromptUnregistersTheDeviceOnTheServer() throws Exception {
        // try-with-resources closes the sign-in server even when an assertion fails.
        try (SignInApiServer server = new SignInApiServer()) {
            server.addAccount("jdoe", "pw", "1001", "Acme");
            // Points the app at this server instead of the closed port set before each test.
            PreferenceManager.getDefaultSharedPreferences(activity).edit()
                    .putString("PREF_API_SERVER_OVERRIDE", server.baseUrl()).commit();
            Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
            // The device ID comes from the app's own builder, so the refresh token is registered
            // under the ID the app computes for this device.
            String deviceId = DeviceInfo.INSTANCE.buildClientId(activity, null);
            JsonObject signIn = new JsonObject();
            signIn.addProperty("authType", "CREDENTIALS");
            signIn.addProperty("accountNumber", "jdoe");
            signIn.addProperty("password", "pw");
            // Signs in with credentials, registers a refresh token for the device with that access
            // token, then confirms the refresh token works before disabling.
            String accessToken = post(server.baseUrl() + "rest/participant/v4/auth/tokens", null, signIn)
                    .get("accessToken").getAsString();
            JsonObject device = new JsonObject();
            device.addProperty("deviceId", deviceId);
            JsonObject refresh = new JsonObject();
            refresh.addProperty("authType", "REFRESH_TOKEN");
            refresh.addProperty("refreshToken", post(server.baseUrl() + "rest/participant/v2/auth/refresh-tokens",
                    accessToken, device).getAsJsonObject("data").get("refreshToken").getAsString());
            refresh.addProperty("employeeId", 1001);
            refresh.addProperty("deviceId", deviceId);
            assertNotNull(post(server.baseUrl() + "rest/participant/v4/auth/tokens", null, refresh));
            // A valid access token, an expiry ten minutes ahead and the saved account give the
            // module a signed-in session to act on.
            TokenStore.INSTANCE.setAccessToken(accessToken);
            TokenStore.INSTANCE.setExpiryDate(new Date(System.currentTimeMillis() + 600_000));
            new PreferenceStore(activity).putString("PREF_SAVED_LOGIN_ACCOUNT_NUMBER_OR_USERNAME", "jdoe");

            module(AndroidBiometricsModule.class).disableBiometricAuthentication(true, args -> callbackResults.add(args));

            JsonObject stillValid = refresh;
            // The server revokes the token after disableBiometricAuthentication returns, so the
            // refresh sign-in is retried every 100 ms. It stops after 50 tries, about 5 s, or as
            // soon as the server refuses it and post returns null.
            for (int i = 0; i < 50 && stillValid != null; i++) {
                Thread.sleep(100);
                stillValid = post(server.baseUrl() + "rest/participant/v4/auth/tokens", null, refresh);
            }
            assertNull(stillValid);
            // The callback on this path also reports fingerprintEnabled false.
            assertEquals(false, ((ReadableMap) callbackResults.get(0)[0]).toHashMap().get("fingerprintEnabled"));
        }
    }
}
