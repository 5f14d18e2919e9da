/*
 * End-to-end tests of SSO sign-in. LoginActivity looks up an identity provider for the email's
 * domain and starts SSOActivity; AppAuth's management activity opens the provider's page in a
 * browser tab; the redirect returns through RedirectUriReceiverActivity to SSOActivity and then to
 * the login screen, which sends the id token to SignInApiServer. setUp starts an
 * OpenIdProviderServer, builds the brand around its issuer, registers the account and the domain
 * mapping, and makes the JVM trust the provider's certificate; tearDown undoes all of this. SsoRun
 * and the helpers move each activity through its lifecycle by hand.
 */
package com.alvavan.android.ptp.login;

import static com.alvavan.android.ptp.login.LoginTestSupport.await;
import static com.alvavan.android.ptp.login.LoginTestSupport.context;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.alvavan.android.ptp.reactnative.SwReactNativeActivity;
import com.alvavan.globalstockandrewards.R;
import com.google.android.material.textfield.TextInputEditText;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import app.config.BrandUtil;
import app.login.SsoHelper;
import net.openid.appauth.AuthorizationManagementActivity;
import net.openid.appauth.RedirectUriReceiverActivity;
import openid.server.OpenIdProviderServer;
import signin.server.SignInApiServer;
import ui.PtpId;

@RunWith(RobolectricTestRunner.class)
public class SsoSignInTest {
    private OpenIdProviderServer provider;
    private SignInApiServer server;
    /**
     * The default factory is saved in setUp so tearDown can restore it; otherwise the provider's
     * client context would stay in force after these tests.
     */
    private SSLSocketFactory platformSocketFactory;

    @Before
    public void setUp() throws Exception {
        provider = new OpenIdProviderServer();
        // The user belongs to acme-idp, and addIdentityProvider maps the email's domain to that
        // same name, so looking up the domain yields this provider.
        provider.addUser("acme-idp", "jane@acme.example");
        LoginTestSupport.loadBrand(provider.issuer());
        server = new SignInApiServer();
        server.setMinimumAppVersion("1.0.0");
        server.addAccount("jane@acme.example", "unused", "4004", "Acme");
        server.addIdentityProvider("acme.example", "acme-idp");
        // The API server checks ID tokens with the provider's own verifier, so only tokens that
        // this provider issued are accepted.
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
        platformSocketFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(provider.clientContext().getSocketFactory());
        // A fresh process holds no discovered provider configuration.
        ReflectionHelpers.setStaticField(SsoHelper.class, "serviceConfig", null);
    }

    @After
    public void tearDown() {
        System.clearProperty("javax.net.ssl.trustStore");
        System.clearProperty("javax.net.ssl.trustStorePassword");
        System.clearProperty("javax.net.ssl.trustStoreType");
        HttpsURLConnection.setDefaultSSLSocketFactory(platformSocketFactory);
        server.close();
        provider.close();
    }

    /**
     * Chrome as a device has it: a full browser for http and https with a Custom Tabs service,
     * signed with the certificate whose hash AppAuth lists for Chrome. Its Custom Tabs service
     * does not bind here, so AppAuth opens the tab without a session.
     */
    private static void installChrome() throws Exception {
        Signature signature;
        try (InputStream pem = SsoSignInTest.class.getResourceAsStream("/browser/chrome-signing-certificate.pem")) {
            // The signature is built from the encoded bytes of the certificate in the test
            // resource.
            signature = new Signature(CertificateFactory.getInstance("X.509").generateCertificate(pem).getEncoded());
        }
        ShadowPackageManager packages = shadowOf(context().getPackageManager());
        PackageInfo chrome = new PackageInfo();
        chrome.packageName = "com.android.chrome";
        chrome.versionName = "120.0.6099.144";
        chrome.signatures = new Signature[] {signature};
        packages.installPackage(chrome);
        ComponentName main = new ComponentName(chrome.packageName, "com.google.android.apps.chrome.Main");
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_BROWSABLE);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("http");
        web.addDataScheme("https");
        packages.addActivityIfNotPresent(main);
        packages.addIntentFilterForActivity(main, web);
        ComponentName tabs = new ComponentName(chrome.packageName, "org.chromium.chrome.browser.customtabs.CustomTabsConnectionService");
        packages.addServiceIfNotPresent(tabs);
        // This service filter is what a search for Custom Tabs browsers matches;
        // withoutACustomTabsBrowserTheSsoScreenSaysSo skips installChrome, so that search finds
        // nothing.
        packages.addIntentFilterForService(tabs, new IntentFilter("android.support.customtabs.action.CustomTabsService"));
        shadowOf(context()).declareActionUnbindable("android.support.customtabs.action.CustomTabsService");
    }

    /** Starts SSOActivity as the login screen asked for it, up to AppAuth's tab opening the provider's sign-in page. */
    private static final class SsoRun {
        final ActivityController<SSOActivity> sso;
        final Intent authorization;
        final ActivityController<AuthorizationManagementActivity> management;
        final Uri page;

        SsoRun(Intent request) {
            sso = Robolectric.buildActivity(SSOActivity.class, request).setup();
            // SSOActivity starts AppAuth's authorization intent for a result; the intent is taken
            // from the queue and used to build the next activity by hand.
            authorization = shadowOf(sso.get()).getNextStartedActivityForResult().intent;
            management = Robolectric.buildActivity(AuthorizationManagementActivity.class, authorization).setup();
            Intent tab = shadowOf(management.get()).getNextStartedActivity();
            // The tab has to target the browser package that installChrome registered.
            assertEquals("com.android.chrome", tab.getPackage());
            page = tab.getData();
            // Pausing and stopping stands for the tab covering AppAuth's activity, so that back
            // can restart it later.
            management.pause().stop();
        }

        /** The tab closes: AppAuth's activity resumes, with the redirect or without it, and hands its result back. */
        ShadowActivity back(Intent redirect) throws InterruptedException {
            if (redirect != null) {
                // A redirect is delivered through newIntent before the restart; with null, the
                // activity resumes with no redirect, and the closing-browser test expects
                // SSOActivity to end with RESULT_CANCELLED in that case.
                management.newIntent(redirect);
            }
            management.restart().start().resume();
            ShadowActivity result = shadowOf(management.get());
            // AppAuth's result code and data are handed to SSOActivity by hand, under the same
            // authorization intent that it started.
            shadowOf(sso.get()).receiveResult(authorization, result.getResultCode(), result.getResultIntent());
            await(() -> sso.get().isFinishing());
            return shadowOf(sso.get());
        }
    }

    /** The browser's part: the user signs in at the provider's page, which redirects back to the app. */
    private Intent signInAtProvider(Uri page) throws Exception {
        HttpsURLConnection authorize = (HttpsURLConnection) new URL(page.toString()).openConnection();
        // Redirects are not followed, so the 302's Location header can be passed to
        // RedirectUriReceiverActivity, which forwards it as the intent it starts next.
        authorize.setInstanceFollowRedirects(false);
        assertEquals(302, authorize.getResponseCode());
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(authorize.getHeaderField("Location")));
        RedirectUriReceiverActivity receiver = Robolectric.buildActivity(RedirectUriReceiverActivity.class, view).create().get();
        return shadowOf(receiver).getNextStartedActivity();
    }

    /**
     * On the SSO brand's login screen the user enters the email and signs in at the provider
     * through Chrome; the login screen then gets SSOActivity's result.
     */
    private ActivityController<LoginActivity> signInThroughSso() throws Exception {
        installChrome();
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        LoginActivity activity = controller.get();
        // On launch the SSO brand discovers the provider configuration and looks up a provider for
        // its own domain; waiting for both keeps those calls from overlapping with the email
        // lookup.
        await(() -> SsoHelper.INSTANCE.getServiceConfig() != null && server.identityProviderLookups().contains("brokerage.example"));
        View username = activity.getSupportFragmentManager().findFragmentByTag("USERNAME_ENTRY_FRAGMENT_SIGN_IN").requireView();
        ((TextInputEditText) username.findViewById(PtpId.INPUT)).setText("jane@acme.example");
        username.findViewById(PtpId.BUTTON).performClick();

        ShadowActivity.IntentForResult sso = nextSso(activity);
        // 13 is the request code for the first SSO start; the retry in the biometric test expects
        // 14.
        assertEquals(13, sso.requestCode);
        SsoRun run = new SsoRun(sso.intent);
        // The page must name the provider mapped to the domain and ask for a fresh login prompt.
        assertEquals("acme-idp", run.page.getQueryParameter("idp"));
        assertEquals("login", run.page.getQueryParameter("prompt"));
        ShadowActivity result = run.back(signInAtProvider(run.page));
        assertEquals(SSOActivity.RESULT_AUTHORIZED, result.getResultCode());

        returnFromSso(controller, sso.intent, result.getResultCode(), result.getResultIntent());
        return controller;
    }

    /** The login screen, stopped behind SSOActivity, gets its result and comes back. */
    private static void returnFromSso(ActivityController<LoginActivity> controller, Intent request, int resultCode, Intent data) {
        // The order matters: the login screen is stopped behind SSOActivity, receives the result,
        // and is then started and resumed.
        controller.pause().stop();
        shadowOf(controller.get()).receiveResult(request, resultCode, data);
        controller.start().resume();
    }

    private static ShadowActivity.IntentForResult nextSso(LoginActivity activity) throws InterruptedException {
        ShadowActivity.IntentForResult[] sso = new ShadowActivity.IntentForResult[1];
        // The assignment inside the condition keeps the last intent taken, so it can be checked
        // after the wait ends.
        await(() -> (sso[0] = shadowOf(activity).getNextStartedActivityForResult()) != null);
        assertEquals(SSOActivity.class.getName(), sso[0].intent.getComponent().getClassName());
        return sso[0];
    }

    @Test
    public void anEmailWithAnIdentityProviderSignsInThroughSsoWithTheIdToken() throws Exception {
        BrandUtil.setBrandName("BrandTwo");
        // The brand is set before the try and reset in finally, so a failing assertion cannot
        // leave BrandTwo in place for the next test.
        try {
            LoginActivity activity = signInThroughSso().get();

            await(() -> activity.isFinishing());
            assertEquals(SwReactNativeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
            JsonObject request = server.tokenRequests().get(0);
            assertEquals("ID_TOKEN", request.get("authType").getAsString());
            // The ID token that was sent must pass the provider's verification and resolve to the
            // signed-in email.
            assertEquals("jane@acme.example", provider.verifyIdToken(request.get("idToken").getAsString()));
        } finally {
            BrandUtil.setBrandName();
        }
    }

    @Test
    public void theBiometricAlertAfterARefusedSsoSignInRestartsSsoWithBiometricSetup() throws Exception {
        // Requiring a password change makes the API refuse the SSO sign-in, and the login screen
        // answers that with the biometric alert.
        server.requirePasswordChange("jane@acme.example");
        BrandUtil.setBrandName("BrandTwo");
        try {
            LoginActivity activity = signInThroughSso().get();
            DialogFragment[] alert = new DialogFragment[1];
            await(() -> (alert[0] = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("LOGIN_ERROR_ALERT_FRAGMENT")) != null
                    && alert[0].getView() != null);
            assertEquals(context().getString(R.string.fingerprint_error_title),
                    ((TextView) alert[0].requireView().findViewById(R.id.alertDialogTitle)).getText().toString());
            while (shadowOf(activity).getNextStartedActivityForResult() != null) {
                // The first run's activities are done with.
            }
            alert[0].requireView().findViewById(R.id.alertDialogHorizontalPositiveButton).performClick();

            ShadowActivity.IntentForResult sso = nextSso(activity);
            // The restart uses request code 14 and passes a fixed portal host as the provider
            // extra instead of the provider found by the lookup.
            assertEquals(14, sso.requestCode);
            assertEquals("https://www.equity-portal.example", sso.intent.getStringExtra(SSOActivity.EXTRA_IDP));
        } finally {
            BrandUtil.setBrandName();
        }
    }

    @Test
    public void closingTheBrowserWithoutSigningInCancelsTheSso() throws Exception {
        installChrome();
        // SSOActivity is started directly with the provider extra, without going through the login
        // screen.
        SsoRun run = new SsoRun(new Intent(context(), SSOActivity.class).putExtra(SSOActivity.EXTRA_IDP, "acme-idp"));

        assertEquals(SSOActivity.RESULT_CANCELLED, run.back(null).getResultCode());
    }

    @Test
    public void aFailedSsoShowsItsAlertWhenTheLoginScreenResumes() throws Exception {
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        LoginActivity activity = controller.get();
        Intent request = new Intent(activity, SSOActivity.class);
        activity.startActivityForResult(request, 13);

        // The alert type GENERIC_MESSAGE_WITH_APP_NAME must be turned into the generic text with
        // the app name at its start.
        returnFromSso(controller, request, SSOActivity.RESULT_FAILED,
                new Intent().putExtra(SSOActivity.EXTRA_ERROR_MESSAGE, LoginAlertDialogFragment.AlertType.GENERIC_MESSAGE_WITH_APP_NAME));

        DialogFragment[] alert = new DialogFragment[1];
        await(() -> (alert[0] = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("LOGIN_ERROR_ALERT_FRAGMENT")) != null && alert[0].getView() != null);
        String message = ((TextView) alert[0].requireView().findViewById(R.id.alertDialogMessage)).getText().toString();
        assertEquals(context().getString(R.string.app_name) + " is not available right now.", message);
    }

    @Test
    public void aProviderWithAnUntrustedCertificateShowsTheUnsecureAlertWithoutTheLoader() throws Exception {
        // Clearing only the trust store property is enough for the provider's certificate to be
        // rejected in this test.
        System.clearProperty("javax.net.ssl.trustStore");
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        LoginTestSupport.enterUsername(activity, "jane@acme.example");

        await(() -> activity.getSupportFragmentManager().findFragmentByTag("LOGIN_ALERT_DIALOG_FRAGMENT") != null);
        View username = activity.getSupportFragmentManager().findFragmentByTag("USERNAME_ENTRY_FRAGMENT_SIGN_IN").requireView();
        // After the alert, the step must hide its progress indicator and re-enable its button so
        // the user can try again.
        assertEquals(View.GONE, username.findViewById(PtpId.BIOMETRIC_PROGRESS).getVisibility());
        assertTrue(username.findViewById(PtpId.BUTTON).isEnabled());
    }

    @Test
    public void aRecreatedSsoScreenEndsWithoutASecondSignIn() throws Exception {
        installChrome();
        ActivityController<SSOActivity> sso = Robolectric.buildActivity(SSOActivity.class,
                new Intent(context(), SSOActivity.class).putExtra(SSOActivity.EXTRA_IDP, "acme-idp")).setup();
        // Taking the first run's start empties the queue, so a null result after recreation shows
        // that the new instance started nothing.
        shadowOf(sso.get()).getNextStartedActivityForResult();

        SSOActivity recreated = sso.recreate().get();
        assertTrue(recreated.isFinishing());
        assertNull(shadowOf(recreated).getNextStartedActivityForResult());
    }

    @Test
    public void withoutAProviderTheSsoScreenEndsWithTheGenericError() {
        // The intent carries no provider extra at all.
        SSOActivity activity = Robolectric.buildActivity(SSOActivity.class, new Intent(context(), SSOActivity.class)).setup().get();

        assertTrue(activity.isFinishing());
        assertEquals(SSOActivity.RESULT_FAILED, shadowOf(activity).getResultCode());
        assertEquals(LoginAlertDialogFragment.AlertType.GENERIC_MESSAGE_WITH_APP_NAME,
                shadowOf(activity).getResultIntent().getSerializableExtra(SSOActivity.EXTRA_ERROR_MESSAGE));
    }

    @Test
    public void withoutACustomTabsBrowserTheSsoScreenSaysSo() {
        // installChrome is not called, so no browser offers Custom Tabs.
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
            // The count after the first resume is recorded; returning from SSO resumes the screen
            // again, and the count must not grow.
            int lookups = server.identityProviderLookups().size();
            Intent request = new Intent(activity, SSOActivity.class);
            activity.startActivityForResult(request, 13);

            returnFromSso(controller, request, SSOActivity.RESULT_FAILED,
                    new Intent().putExtra(SSOActivity.EXTRA_ERROR_MESSAGE, LoginAlertDialogFragment.AlertType.NETWORK_ERROR));

            await(() -> activity.getSupportFragmentManager().findFragmentByTag("LOGIN_ERROR_ALERT_FRAGMENT") != null);
            assertEquals(lookups, server.identityProviderLookups().size());
        } finally {
            BrandUtil.setBrandName();
        }
    }
}
