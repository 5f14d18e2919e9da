/*
 * Tests for the login screen's outbound links: the help sheet, the footer, the legal list screen,
 * and the settings entry that overrides the API host. setUp loads the brand with its placeholder
 * URLs, points the app at a fresh SignInApiServer and registers a browser activity for http and
 * https view intents, so opening a link finds a handler; each test then reads the started intent's
 * URI through opened. tearDown closes the server and resets the brand name, because two tests
 * depend on a specific brand.
 */
package com.alvavan.android.ptp.login;

import static com.alvavan.android.ptp.login.LoginTestSupport.analyticsOnPauseAndResume;
import static com.alvavan.android.ptp.login.LoginTestSupport.await;
import static com.alvavan.android.ptp.login.LoginTestSupport.context;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.preference.EditTextPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.alvavan.android.ptp.branding.PolicyLink;
import com.alvavan.android.ptp.settings.SettingsActivity;
import com.alvavan.globalstockandrewards.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import app.auth.ApiBaseUrl;
import app.config.BrandUtil;
import app.ui.ids.ViewIds;
import signin.server.SignInApiServer;

@RunWith(RobolectricTestRunner.class)
public class LoginLinksTest {
    private SignInApiServer server;

    @Before
    public void setUp() throws Exception {
        LoginTestSupport.loadBrand();
        server = new SignInApiServer();
        LoginTestSupport.pointAt(server);
        // The browser is another app: one that opens http and https links.
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("https");
        filter.addDataScheme("http");
        // Registering this component with a web view filter lets intent resolution for http and
        // https links find a handler in the test's package manager.
        shadowOf(context().getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(context().getPackageManager()).addIntentFilterForActivity(browser, filter);
    }

    @After
    public void tearDown() {
        server.close();
        BrandUtil.setBrandName();
    }

    /**
     * Takes the oldest started intent that has not been read yet, so calls must follow the click
     * order; it fails if that intent is not a view action.
     */
    private static Uri opened(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getData();
    }

    @Test
    public void helpSheetLinksOpenTheBrandPagesOnTheApiHostWithTheRequestedLanguage() throws Exception {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        activity.findViewById(R.id.login_needHelpSigningIn).performClick();
        // The sheet is found by type rather than by tag, so the wait scans every fragment for one
        // with a created view; the one-element array lets the lambda hand the match out.
        Fragment[] sheet = new Fragment[1];
        await(() -> {
            for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
                if (f instanceof LoginHelpBottomSheetDialogFragment && f.getView() != null) sheet[0] = f;
            }
            return sheet[0] != null;
        });

        sheet[0].requireView().findViewById(ViewIds.accountNumberButton).performClick();
        Uri account = opened(activity);
        sheet[0].requireView().findViewById(ViewIds.passwordButton).performClick();
        Uri password = opened(activity);

        // The test expects the host from the API server but the path and query from the brand URL,
        // with requested_lang set to en and loadBrand's a=1 kept.
        assertEquals(Uri.parse(server.baseUrl()).getEncodedAuthority(), account.getEncodedAuthority());
        assertEquals("/retrieveAccountNumber", account.getPath());
        assertEquals("en", account.getQueryParameter("requested_lang"));
        assertEquals("/resetPassword", password.getPath());
        assertEquals("1", password.getQueryParameter("a"));
    }

    @Test
    public void footerLinksOpenTheirOwnHostInTheBrowser() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();

        activity.findViewById(R.id.login_privacyPolicy).performClick();
        Uri privacy = opened(activity);
        activity.findViewById(R.id.login_generalConditions).performClick();
        Uri terms = opened(activity);

        // loadBrand gave this link a host made from its lowercased name, its name as the path, and
        // a=1; the app appends requested_lang=en and, unlike the help sheet links, keeps the
        // brand's host.
        assertEquals("https://privacyandsecurity.invalid/privacyAndSecurity?a=1&requested_lang=en", privacy.toString());
        assertEquals("generalconditions.invalid", terms.getHost());
    }

    @Test
    public void theLegalScreenListsThePolicyLinksInOrderAndOpensTheTappedOne() {
        MSLegalActivity activity = Robolectric.buildActivity(MSLegalActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.ms_list_content);

        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) titles.add((String) list.getAdapter().getItem(i));
        List<String> expected = new ArrayList<>();
        // The expected titles are PolicyLink's declaration order with help left out.
        for (PolicyLink link : PolicyLink.values()) if (link != PolicyLink.help) expected.add(context().getString(link.getResourceId()));
        assertEquals(expected, titles);
        // Clicks the row at position 2; loadBrand points each policy link at the legal host
        // followed by the link's name, so the asserted URL names the link on that row.
        list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);
        assertEquals("https://legal.invalid/privacyNotice", opened(activity).toString());
    }

    @Test
    public void theLegalScreenStopsAnalyticsOnPauseAndStartsItAgainOnResume() {
        ActivityController<MSLegalActivity> controller = Robolectric.buildActivity(MSLegalActivity.class).setup();
        // Unlike the login screen test, the whole list is compared, so nothing else may be logged
        // under Analytics during the pause and resume.
        assertEquals(List.of("stop", "start", "activity MSLegalActivity"), analyticsOnPauseAndResume(controller));
    }

    @Test
    public void theSsoBrandsPrivacyLinkOpensTheLegalScreen() {
        // Under BrandTwo the privacy link opens the in-app legal screen instead of a browser.
        BrandUtil.setBrandName("BrandTwo");
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();

        activity.findViewById(R.id.login_privacyPolicy).performClick();

        assertEquals(MSLegalActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void settingsEditTheServerOverrideThatTheApiBaseUrlUses() {
        // setUp stored the server's URL under this key, so it is removed first to let the summary
        // show the "none" text.
        PreferenceManager.getDefaultSharedPreferences(context()).edit().remove("PREF_API_SERVER_OVERRIDE").commit();
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        PreferenceFragment fragment = (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
        EditTextPreference override = (EditTextPreference) fragment.findPreference("PREF_API_SERVER_OVERRIDE");
        assertEquals(context().getString(R.string.hiddenPref_serverOverride_none), String.valueOf(override.getSummary()));

        // setText alone is enough to update both the summary and what ApiBaseUrl returns, and
        // ApiBaseUrl adds a trailing slash.
        override.setText("http://127.0.0.1:4567");

        assertEquals("http://127.0.0.1:4567", String.valueOf(override.getSummary()));
        assertEquals("http://127.0.0.1:4567/", ApiBaseUrl.getBaseUrl(context()));
    }
}
