/*
 * Checks SessionManager and AccessTokenManager against a local SignInApiServer holding one
 * account. signIn obtains a real access token by POST and stores it in TokenStore, and the tests
 * then expire, replace or remove it. Logout must revoke the token, empty SessionStore and open
 * LoginActivity with the given message. requireValidToken must refresh an expired token before
 * running its callback, or otherwise route to login. Server-side effects happen asynchronously, so
 * the tests poll them with await.
 */
package app.ui.ids;

import static com.alvavan.android.ptp.login.LoginTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.alvavan.android.ptp.login.LoginActivity;
import com.alvavan.android.ptp.login.LoginTestSupport;
import com.alvavan.globalstockandrewards.R;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import app.auth.AccessTokenManager;
import auth.TokenStore;
import kotlin.Unit;
import signin.server.SignInApiServer;

@RunWith(RobolectricTestRunner.class)
public class SessionManagerTest {
    /**
     * Closed in tearDown. aRefusedOrFailedRefreshLogsOutForInactivity also closes it early to make
     * a refresh fail.
     */
    private SignInApiServer server;
    private FragmentActivity activity;
    /**
     * Set only by the callback passed to requireValidToken, so it shows whether the guarded action
     * ran.
     */
    private boolean ran;

    @Before
    public void setUp() throws Exception {
        LoginTestSupport.loadBrand();
        server = new SignInApiServer();
        server.addAccount("jdoe", "secret", "1001", "Acme");
        // Points the app's sign-in calls at this server, so refreshes and revocations reach it.
        LoginTestSupport.pointAt(server);
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.close();
    }

    /**
     * Sends the account's credentials to the token endpoint, then stores the returned accessToken
     * with an expiry 600_000 ms (ten minutes) ahead, so it counts as valid until a test backdates
     * it. This request is the first one in server.tokenRequests().
     */
    private String signIn() throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(server.baseUrl() + "rest/participant/v4/auth/tokens").openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write("{\"authType\":\"CREDENTIALS\",\"accountNumber\":\"jdoe\",\"password\":\"secret\"}".getBytes(StandardCharsets.UTF_8));
        }
        String token;
        try (InputStream in = connection.getInputStream()) {
            token = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject().get("accessToken").getAsString();
        }
        TokenStore.setAccessToken(token);
        TokenStore.INSTANCE.setExpiryDate(new Date(System.currentTimeMillis() + 600_000));
        return token;
    }

    private Intent awaitLoginScreen() throws InterruptedException {
        // A one-element array lets the polling lambda keep the intent it found.
        // getNextStartedActivity consumes the intent, so it has to be kept on the first non-null
        // result.
        Intent[] started = new Intent[1];
        await(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(LoginActivity.class.getName(), started[0].getComponent().getClassName());
        return started[0];
    }

    private void requireValidToken() {
        // The callback returns Unit.INSTANCE because the callback type expects a Kotlin function
        // result.
        AccessTokenManager.INSTANCE.requireValidToken(activity, () -> {
            ran = true;
            return Unit.INSTANCE;
        });
    }

    @Test
    public void logoutRevokesTheTokenClearsTheSessionAndOpensLoginWithTheMessage() throws Exception {
        String token = signIn();
        SessionStore.getInstance().setApiBaseUrl(server.baseUrl());
        SessionStore.getInstance().setJwt(token);
        // Every session field is set to a non-empty value first, so the empty strings checked
        // later prove they were cleared.
        SessionStore.getInstance().setJwtExpiry("600");
        SessionStore.getInstance().setMsSessionId("session-1");

        SessionManager.logoutAndRedirect(activity, "Signed out", true);

        Intent login = awaitLoginScreen();
        assertEquals("Signed out", login.getStringExtra("ENTRY_MESSAGE"));
        assertTrue(login.getBooleanExtra("ENTRY_MESSAGE_SHOULD_FADE_OUT", false));
        assertNull(TokenStore.INSTANCE.getAccessToken());
        Bundle launch = new Bundle();
        SessionStore.getInstance().writeToBundle(launch);
        assertEquals("", launch.getString("rn_startup_prop_api_base_url"));
        assertEquals("", launch.getString("rn_startup_prop_jwt"));
        assertEquals("", launch.getString("rn_startup_prop_jwt_expiry"));
        assertEquals("", launch.getString("rn_startup_prop_ms_session_id"));
        assertTrue(activity.isFinishing());
        // Revocation runs in the background, so the test polls until the server reports the token
        // dead. The last token request must then carry authType LOGOUT.
        await(() -> !server.isAccessTokenLive(token));
        assertEquals("LOGOUT", server.tokenRequests().get(server.tokenRequests().size() - 1).get("authType").getAsString());
    }

    @Test
    public void anExpiredTokenIsRefreshedBeforeTheCallbackRuns() throws Exception {
        String token = signIn();
        // A stored expiry one second in the past makes the token count as expired, while the
        // server still holds it live.
        TokenStore.INSTANCE.setExpiryDate(new Date(System.currentTimeMillis() - 1000));

        requireValidToken();

        await(() -> ran);
        assertNotEquals(token, TokenStore.INSTANCE.getAccessToken());
        assertTrue(server.isAccessTokenLive(TokenStore.INSTANCE.getAccessToken()));
        assertFalse(server.isAccessTokenLive(token));
        assertTrue(TokenStore.INSTANCE.getExpiryDate().after(new Date()));
        // The refresh request uses authType ACCESS_TOKEN and must leave the old token dead and the
        // new one live with a future expiry.
        assertEquals("ACCESS_TOKEN", server.tokenRequests().get(server.tokenRequests().size() - 1).get("authType").getAsString());
    }

    @Test
    public void withoutATokenTheLoginScreenOpens() throws Exception {
        TokenStore.setAccessToken(null);
        TokenStore.INSTANCE.setExpiryDate(null);

        requireValidToken();

        awaitLoginScreen();
        assertFalse(ran);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aRefusedOrFailedRefreshLogsOutForInactivity() throws Exception {
        signIn();
        // The server never issued this token, so it refuses the refresh. Index 1 in tokenRequests
        // is that refresh, because signIn's request is index 0.
        TokenStore.setAccessToken("revoked-token");
        TokenStore.INSTANCE.setExpiryDate(new Date(System.currentTimeMillis() - 1000));

        requireValidToken();

        assertEquals(activity.getString(R.string.login_logoutMessage_inactivityTimeout), awaitLoginScreen().getStringExtra("ENTRY_MESSAGE"));
        assertEquals("ACCESS_TOKEN", server.tokenRequests().get(1).get("authType").getAsString());

        signIn();
        TokenStore.INSTANCE.setExpiryDate(new Date(System.currentTimeMillis() - 1000));
        // With the server closed, the refresh fails on the connection instead of being refused.
        // The outcome must be the same inactivity logout, with the stored token cleared.
        server.close();

        requireValidToken();

        Intent login = awaitLoginScreen();
        assertEquals(activity.getString(R.string.login_logoutMessage_inactivityTimeout), login.getStringExtra("ENTRY_MESSAGE"));
        assertFalse(ran);
        assertNull(TokenStore.INSTANCE.getAccessToken());
    }
}
