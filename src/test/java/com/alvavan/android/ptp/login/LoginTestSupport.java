/*
 * Static helpers shared by the login tests: they build and install a brand configuration, point
 * the app's API override at a test server, make Retrofit deliver callbacks on the main looper,
 * type into the username and password steps, and poll the main looper until a condition holds.
 * loadBrand has to run before an activity is built, because it fills BrandUrl, BrandColor and
 * PolicyLink and patches Retrofit, and pointAt has to run before any request is sent. Every wait
 * in the tests goes through await, which is also what runs the callbacks Retrofit posts to the
 * main looper.
 */
package com.alvavan.android.ptp.login;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.alvavan.android.ptp.branding.BrandColor;
import com.alvavan.android.ptp.branding.BrandUrl;
import com.alvavan.android.ptp.branding.PolicyLink;
import com.google.android.material.textfield.TextInputEditText;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import app.ui.ids.ViewIds;
import signin.server.SignInApiServer;
import ui.PtpId;

/** Test wiring: brand configuration, the sign-in API stand-in behind the server override, waiting. */
public final class LoginTestSupport {
    private LoginTestSupport() {
    }

    /**
     * Robolectric's application for the current test; the preferences and system services read
     * through it belong to this test's environment.
     */
    public static Application context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Loads a brand configuration with placeholder hosts, one colour and the policy links. */
    public static void loadBrand() throws Exception {
        loadBrand("https://pingfederatehost.invalid");
    }

    /**
     * Each BrandUrl gets a host made from its lowercased name, its name as the path and a=1 as the
     * query, so privacyAndSecurity gets the host privacyandsecurity.invalid. The one extra URL
     * entry takes the given host, which SsoSignInTest sets to its provider's issuer.
     */
    public static void loadBrand(String pingFederateHost) throws Exception {
        JSONObject urls = new JSONObject();
        for (BrandUrl url : BrandUrl.values()) {
            urls.put(url.name(), new JSONObject().put("url", "https://" + url.name().toLowerCase(Locale.ROOT) + ".invalid/" + url.name() + "?a=1"));
        }
        urls.put("pingFederateHost", new JSONObject().put("url", pingFederateHost));
        JSONObject colors = new JSONObject();
        for (BrandColor color : BrandColor.values()) {
            colors.put(color.name(), "#336699");
        }
        JSONObject policies = new JSONObject();
        for (PolicyLink link : PolicyLink.values()) {
            policies.put(link.name(), new JSONObject().put("url", "https://legal.invalid/" + link.name()));
        }
        // BrandUrl.init, BrandColor.loadFromConfig and PolicyLink.init each read their own section
        // from this object under these keys.
        JSONObject config = new JSONObject().put("brandURLs", urls).put("brandColors", colors).put("MorganStanleyURLs", policies);
        BrandUrl.init(config);
        BrandColor.loadFromConfig(config);
        PolicyLink.init(config);
        // Patched here so that every test that loads a brand also gets main-thread callbacks.
        mainThreadRetrofitCallbacks();
    }

    public static void pointAt(SignInApiServer server) {
        // commit writes synchronously, so the override is stored before the test's next line
        // builds an activity.
        PreferenceManager.getDefaultSharedPreferences(context()).edit()
                .putString("PREF_API_SERVER_OVERRIDE", server.baseUrl()).commit();
    }

    /**
     * On a device Retrofit hands callbacks to the main thread; on the JVM it finds no Android and
     * calls back on OkHttp's threads. Point it at its Android platform, as on the device.
     */
    public static void mainThreadRetrofitCallbacks() throws Exception {
        Field field = Class.forName("retrofit2.Platform").getDeclaredField("PLATFORM");
        field.setAccessible(true);
        // Returns early when the platform is already the Android one, so repeated calls across
        // tests create nothing new.
        if (field.get(null).getClass().getSimpleName().equals("Android")) {
            return;
        }
        Constructor<?> android = Class.forName("retrofit2.Platform$Android").getDeclaredConstructor();
        android.setAccessible(true);
        Field unsafeField = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        unsafeField.setAccessible(true);
        sun.misc.Unsafe unsafe = (sun.misc.Unsafe) unsafeField.get(null);
        // PLATFORM is static final, and Field.set cannot change such a field, so the new instance
        // is written directly at the field's static base and offset.
        unsafe.putObject(unsafe.staticFieldBase(field), unsafe.staticFieldOffset(field), android.newInstance());
    }

    /** Types the username on the login screen's first step and continues. */
    public static void enterUsername(LoginActivity activity, String name) {
        // If the username step is not attached, findFragmentByTag returns null and this line
        // throws NullPointerException.
        View view = activity.getSupportFragmentManager().findFragmentByTag("USERNAME_ENTRY_FRAGMENT_SIGN_IN").requireView();
        ((TextInputEditText) view.findViewById(PtpId.INPUT)).setText(name);
        view.findViewById(PtpId.BUTTON).performClick();
    }

    /** Waits for the password step, types the password and signs in. */
    public static void enterPassword(LoginActivity activity, String password) throws InterruptedException {
        Fragment[] step = new Fragment[1];
        // The assignment inside the condition keeps the last fragment found, so the view is read
        // from it without a second lookup.
        await(() -> (step[0] = activity.getSupportFragmentManager().findFragmentByTag("PASSWORD_ENTRY_FRAGMENT_SIGN_IN")) != null
                && step[0].isResumed());
        View view = step[0].requireView();
        ((TextInputEditText) view.findViewById(ViewIds.passwordEditText)).setText(password);
        view.findViewById(ViewIds.signInButton).performClick();
    }

    /** Runs the main looper until done holds, for up to ten seconds. */
    /** Pauses and resumes the screen and returns what the app's analytics logged meanwhile. */
    public static List<String> analyticsOnPauseAndResume(ActivityController<?> controller) {
        // Clearing the log first limits the result to what pause and resume produce; only messages
        // tagged Analytics are kept, in the order they were logged.
        ShadowLog.clear();
        controller.pause().resume();
        List<String> calls = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Analytics")) calls.add(item.msg);
        return calls;
    }

    public static void await(BooleanSupplier done) throws InterruptedException {
        // Each round runs 20 ms of main-looper tasks, checks the condition, and then sleeps 20 ms
        // of real time so that background network threads can finish and post their results. The
        // ten-second limit is wall-clock time, and when it runs out the test fails with an
        // AssertionError.
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (done.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("condition not reached");
    }
}
