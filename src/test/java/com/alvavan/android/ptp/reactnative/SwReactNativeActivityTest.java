package com.alvavan.android.ptp.reactnative;

import static com.alvavan.android.ptp.login.LoginTestSupport.analyticsOnPauseAndResume;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ViewGroup;

import app.config.BrandInfo;
import app.config.BrandUtil;
import app.ui.ids.SessionStore;
import auth.TokenStore;

import com.alvavan.android.ptp.fingerprint.FingerprintAuthenticator;
import com.alvavan.android.ptp.login.LoginActivity;
import com.alvavan.globalstockandrewards.R;
import com.facebook.react.ReactRootView;
import com.facebook.react.modules.network.OkHttpClientProvider;
import com.facebook.react.modules.network.ReactCookieJarContainer;

import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = SwMainApplication.class)
public class SwReactNativeActivityTest {
    private Application app;
    private String apiBaseUrl;

    @Before
    public void pointApiAtLocalPort() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The logout request goes to a local port where nothing listens; its outcome is ignored.
        try (ServerSocket socket = new ServerSocket(0)) {
            apiBaseUrl = "http://127.0.0.1:" + socket.getLocalPort() + "/";
        }
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("PREF_API_SERVER_OVERRIDE", apiBaseUrl).commit();
        TokenStore.INSTANCE.setAccessToken(null);
        SessionStore.getInstance().clear();
        SessionStore.getInstance().setLoginMethod("CREDENTIALS");
    }

    @Test
    public void applicationStartLoadsBrandAndReactNetworkClient() throws Exception {
        assertEquals(BrandUtil.loadBrandConfiguration(app).getString("appName"), BrandInfo.BrandInfoCompanion.getBrandName());
        OkHttpClient client = OkHttpClientProvider.createClient();
        assertTrue(client.cookieJar() instanceof ReactCookieJarContainer);
        assertEquals(60_000, client.readTimeoutMillis());
    }

    private static ReactRootView rootView(SwReactNativeActivity activity) {
        return (ReactRootView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void showsWithSessionPropertiesAndLogsOutAfterInactivity() {
        Intent intent = new Intent(app, SwReactNativeActivity.class)
                .putExtra(SwReactNativeActivity.EXTRA_INACTIVITY_TIMEOUT_SECONDS, 60L);
        SwReactNativeActivity activity = Robolectric.buildActivity(SwReactNativeActivity.class, intent).setup().get();
        ReactRootView root = rootView(activity);
        assertEquals("SwPtpMobile", root.getJSModuleName());
        assertEquals(apiBaseUrl, root.getAppProperties().getString("rn_startup_prop_api_base_url"));
        assertEquals("CREDENTIALS", root.getAppProperties().getString("rn_startup_prop_login_method"));
        assertEquals(String.valueOf(FingerprintAuthenticator.isHardwareAvailable(app)),
                root.getAppProperties().getString("rn_startup_prop_device_allows_fingerprint_auth"));

        TokenStore.INSTANCE.setAccessToken("access-token");
        shadowOf(Looper.getMainLooper()).idleFor(59, TimeUnit.SECONDS);
        assertNull(shadowOf(activity).getNextStartedActivity());
        activity.onUserInteraction();
        shadowOf(Looper.getMainLooper()).idleFor(59, TimeUnit.SECONDS);
        assertNull(shadowOf(activity).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);

        Intent login = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals(activity.getString(R.string.login_logoutMessage_inactivityTimeout), login.getStringExtra("ENTRY_MESSAGE"));
    }

    @Test
    public void savedSessionAndPropertiesComeBack() {
        ActivityController<SwReactNativeActivity> first = Robolectric.buildActivity(SwReactNativeActivity.class).setup();
        Bundle saved = new Bundle();
        first.pause().saveInstanceState(saved).stop().destroy();
        SessionStore.getInstance().clear();

        SwReactNativeActivity restored = Robolectric.buildActivity(SwReactNativeActivity.class)
                .create().start().restoreInstanceState(saved).resume().get();
        assertEquals("CREDENTIALS", SessionStore.getInstance().getLoginMethod());
        assertEquals("CREDENTIALS", rootView(restored).getAppProperties().getString("rn_startup_prop_login_method"));
        assertTrue(!restored.isFinishing());
    }

    @Test
    public void analyticsStopsOnPauseAndStartsAgainOnResume() {
        ActivityController<SwReactNativeActivity> controller = Robolectric.buildActivity(SwReactNativeActivity.class).setup();
        assertEquals(List.of("stop", "start", "activity SwReactNativeActivity"), analyticsOnPauseAndResume(controller));
    }

    @Test
    public void restoringWithoutRestorableTimeGoesToLogin() {
        SwReactNativeActivity restored = Robolectric.buildActivity(SwReactNativeActivity.class)
                .create().start().restoreInstanceState(new Bundle()).get();
        Intent login = shadowOf(app).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertTrue(restored.isFinishing());
    }
}
