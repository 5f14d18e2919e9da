package com.alvavan.android.ptp.login;

import static com.alvavan.android.ptp.login.LoginTestSupport.await;
import static com.alvavan.android.ptp.login.LoginTestSupport.context;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.alvavan.android.ptp.reactnative.SwReactNativeActivity;
import com.alvavan.globalstockandrewards.R;
import com.google.android.material.textfield.TextInputEditText;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Base64;

import javax.net.ssl.HttpsURLConnection;

import app.config.BrandUtil;
import openid.server.OpenIdProviderServer;
import signin.server.SignInApiServer;
import ui.PtpId;

@RunWith(RobolectricTestRunner.class)
public class SsoSignInTest {
    private OpenIdProviderServer provider;
    private SignInApiServer server;

    @Before
    public void setUp() throws Exception {
        provider = new OpenIdProviderServer();
        provider.addUser("acme-idp", "jane@acme.example");
        LoginTestSupport.loadBrand(provider.issuer());
        server = new SignInApiServer();
        server.setMinimumAppVersion("1.0.0");
        server.addAccount("jane@acme.example", "unused", "4004", "Acme");
        server.addIdentityProvider("acme.example", "acme-idp");
        server.setIdTokenVerifier(provider::verifyIdToken);
        LoginTestSupport.pointAt(server);
        // The device trusts the provider's certificate.
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        trust.setCertificateEntry("openid", provider.certificate());
        File store = File.createTempFile("openid", ".p12");
        store.deleteOnExit();
        try (OutputStream out = new FileOutputStream(store)) {
            trust.store(out, "changeit".toCharArray());
        }
        System.setProperty("javax.net.ssl.trustStore", store.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
    }

    @After
    public void tearDown() {
        System.clearProperty("javax.net.ssl.trustStore");
        System.clearProperty("javax.net.ssl.trustStorePassword");
        System.clearProperty("javax.net.ssl.trustStoreType");
        server.close();
        provider.close();
    }

    /** The browser's part: the user signs in at the provider, which redirects with a code; the code gives the id token. */
    private String browserSignIn(String idp) throws Exception {
        String verifier = "v3rifier-0123456789-0123456789-0123456789-abc";
        String challenge = Base64.getUrlEncoder().withoutPadding().encodeToString(
                MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII)));
        String redirect = URLEncoder.encode("globalstock://auth", "UTF-8");
        HttpsURLConnection authorize = open(provider.issuer() + "/as/authorization.oauth2?client_id=mobile-sso&response_type=code&prompt=login"
                + "&redirect_uri=" + redirect + "&idp=" + idp + "&nonce=n1&state=s1&code_challenge=" + challenge + "&code_challenge_method=S256");
        authorize.setInstanceFollowRedirects(false);
        assertEquals(302, authorize.getResponseCode());
        String location = authorize.getHeaderField("Location");
        String code = location.substring(location.indexOf("code=") + 5, location.indexOf("&state"));

        HttpsURLConnection token = open(provider.issuer() + "/as/token.oauth2");
        token.setRequestMethod("POST");
        token.setDoOutput(true);
        try (OutputStream out = token.getOutputStream()) {
            out.write(("grant_type=authorization_code&client_id=mobile-sso&code=" + code + "&redirect_uri=" + redirect
                    + "&code_verifier=" + verifier).getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = token.getInputStream()) {
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject().get("id_token").getAsString();
        }
    }

    private HttpsURLConnection open(String url) throws Exception {
        HttpsURLConnection connection = (HttpsURLConnection) new URL(url).openConnection();
        connection.setSSLSocketFactory(provider.clientContext().getSocketFactory());
        return connection;
    }

    @Test
    public void anEmailWithAnIdentityProviderSignsInThroughSsoWithTheIdToken() throws Exception {
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        LoginActivity activity = controller.get();
        View username = activity.getSupportFragmentManager().findFragmentByTag("USERNAME_ENTRY_FRAGMENT_SIGN_IN").requireView();
        ((TextInputEditText) username.findViewById(PtpId.TIETACDV)).setText("jane@acme.example");
        username.findViewById(PtpId.BUTTON).performClick();

        ShadowActivity.IntentForResult[] sso = new ShadowActivity.IntentForResult[1];
        await(() -> (sso[0] = shadowOf(activity).getNextStartedActivityForResult()) != null);
        assertEquals(SSOActivity.class.getName(), sso[0].intent.getComponent().getClassName());
        assertEquals("acme-idp", sso[0].intent.getStringExtra(SSOActivity.EXTRA_IDP));
        assertEquals(13, sso[0].requestCode);

        String idToken = browserSignIn("acme-idp");
        controller.pause().stop();
        shadowOf(activity).receiveResult(sso[0].intent, SSOActivity.RESULT_AUTHORIZED, new Intent().putExtra(SSOActivity.EXTRA_ID_TOKEN, idToken));
        controller.start().resume();

        await(() -> activity.isFinishing());
        assertEquals(SwReactNativeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        JsonObject request = server.tokenRequests().get(0);
        assertEquals("ID_TOKEN", request.get("authType").getAsString());
        assertEquals(idToken, request.get("idToken").getAsString());
    }

    @Test
    public void aFailedSsoShowsItsAlertWhenTheLoginScreenResumes() throws Exception {
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        LoginActivity activity = controller.get();
        Intent request = new Intent(activity, SSOActivity.class);
        activity.startActivityForResult(request, 13);

        controller.pause().stop();
        shadowOf(activity).receiveResult(request, SSOActivity.RESULT_FAILED,
                new Intent().putExtra(SSOActivity.EXTRA_ERROR_MESSAGE, LoginAlertDialogFragment.AlertType.GENERIC_MESSAGE_WITH_APP_NAME));
        controller.start().resume();

        DialogFragment[] alert = new DialogFragment[1];
        await(() -> (alert[0] = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("LOGIN_ERROR_ALERT_FRAGMENT")) != null && alert[0].getView() != null);
        String message = ((TextView) alert[0].requireView().findViewById(R.id.alertDialogMessage)).getText().toString();
        assertEquals(context().getString(R.string.app_name) + " is not available right now.", message);
    }

    @Test
    public void withoutAProviderTheSsoScreenEndsWithTheGenericError() {
        SSOActivity activity = Robolectric.buildActivity(SSOActivity.class, new Intent(context(), SSOActivity.class)).setup().get();

        assertTrue(activity.isFinishing());
        assertEquals(SSOActivity.RESULT_FAILED, shadowOf(activity).getResultCode());
        assertEquals(LoginAlertDialogFragment.AlertType.GENERIC_MESSAGE_WITH_APP_NAME,
                shadowOf(activity).getResultIntent().getSerializableExtra(SSOActivity.EXTRA_ERROR_MESSAGE));
    }

    @Test
    public void withoutACustomTabsBrowserTheSsoScreenSaysSo() {
        Intent start = new Intent(context(), SSOActivity.class).putExtra(SSOActivity.EXTRA_IDP, "acme-idp");
        SSOActivity activity = Robolectric.buildActivity(SSOActivity.class, start).setup().get();

        assertTrue(activity.isFinishing());
        assertEquals(LoginAlertDialogFragment.AlertType.CUSTOM_TABS_NOT_AVAILABLE,
                shadowOf(activity).getResultIntent().getSerializableExtra(SSOActivity.EXTRA_ERROR_MESSAGE));
    }
    @Test
    public void theSsoBrandLooksUpItsProviderOnResumeButNotWhenReturningFromSso() throws Exception {
        BrandUtil.setBrandName("BrandTwo");
        try {
            ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
            LoginActivity activity = controller.get();
            await(() -> server.identityProviderLookups().contains("brokerage.example"));
            int lookups = server.identityProviderLookups().size();
            Intent request = new Intent(activity, SSOActivity.class);
            activity.startActivityForResult(request, 13);

            controller.pause().stop();
            shadowOf(activity).receiveResult(request, SSOActivity.RESULT_FAILED,
                    new Intent().putExtra(SSOActivity.EXTRA_ERROR_MESSAGE, LoginAlertDialogFragment.AlertType.NETWORK_ERROR));
            controller.start().resume();

            await(() -> activity.getSupportFragmentManager().findFragmentByTag("LOGIN_ERROR_ALERT_FRAGMENT") != null);
            assertEquals(lookups, server.identityProviderLookups().size());
        } finally {
            BrandUtil.setBrandName();
        }
    }
}
