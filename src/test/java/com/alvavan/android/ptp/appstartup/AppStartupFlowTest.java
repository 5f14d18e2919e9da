/*
 * Runs the app's first screens against Robolectric, with preferences and brand as shared state.
 * Each AppStartupActivity launch reads PreferenceStore and the current brand to choose the next
 * screen: terms acceptance, permissions review or login. A rooted-device block is checked for the
 * brand tested. Accepting terms or seeing the permissions review writes a per-brand marker, so
 * repeated launches walk through the flow. Dialogs and fragments are added asynchronously, so the
 * tests idle the main looper before looking them up. resetBrand restores the default brand after
 * each test, because tests that call no useBrand rely on it.
 */
package com.alvavan.android.ptp.appstartup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.widget.Button;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import org.robolectric.RuntimeEnvironment;
import app.config.BrandUtil;
import app.ui.ids.ViewIds;
import app.util.BrowserLinks;
import com.alvavan.android.ptp.branding.PolicyLink;
import com.alvavan.android.ptp.helpers.BrowserDialogFragment;
import com.alvavan.android.ptp.helpers.SimpleMessageDialogFragment;
import com.alvavan.android.ptp.login.LoginActivity;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLooper;
import prefs.PreferenceStore;

/** The app's first screens, started as the launcher starts them. */
@RunWith(RobolectricTestRunner.class)
public class AppStartupFlowTest {

    private Application app;
    private PreferenceStore store;

    @Before
    public void setUp() {
        // A new PreferenceStore over the same application reads the same stored values the
        // activities write.
        app = RuntimeEnvironment.getApplication();
        store = new PreferenceStore(app);
    }

    @After
    public void resetBrand() {
        // The no-argument call restores the default brand.
        // termsReviewBrandGoesToTermsThenPermissionsOnceThenLogin and
        // acceptingTheTermsStoresTheMarkerAndMovesOn depend on it.
        BrandUtil.setBrandName();
    }

    private void useBrand(String brand) {
        // PolicyLink is initialised from the brand configuration before the brand is switched, so
        // link URLs such as the terms URL are available for it.
        PolicyLink.init(BrandUtil.loadBrandConfiguration(app));
        BrandUtil.setBrandName(brand);
    }

    /**
     * Registers an activity that handles VIEW intents for https with the DEFAULT category. Without
     * it no browser resolves, and BrowserLinks shows its fallback dialog instead of starting an
     * activity.
     */
    private void installBrowser() {
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("https");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, filter);
    }

    private Intent startAndRoute() {
        // Every call launches a new AppStartupActivity, so its routing reflects the markers
        // written by earlier calls in the same test.
        return shadowOf(Robolectric.setupActivity(AppStartupActivity.class)).getNextStartedActivity();
    }

    private static void assertStarts(Class<?> expected, Intent intent) {
        assertNotNull(intent);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
    }

    @Test
    public void termsReviewBrandGoesToTermsThenPermissionsOnceThenLogin() {
        assertStarts(TermsAcceptanceActivity.class, startAndRoute());
        // With this terms marker stored, the next launch skips terms. The launch after that skips
        // the permissions review, because the review was marked as shown.
        store.putString("TERMS_AND_CONDITION_BARCLAYS", "BARCLAYS_TERMS_CONDITIONS_AGREED_V1");
        assertStarts(PermissionsReviewActivity.class, startAndRoute());
        assertStarts(LoginActivity.class, startAndRoute());
    }

    @Test
    public void rootCheckBrandBlocksRootedDevices() {
        useBrand("BrandTwo");
        assertStarts(TermsAcceptanceActivity.class, startAndRoute());
        store.putString("TERMS_AND_CONDITION_MORGAN_STANLEY", "MORGAN_STANLEY_CONDITIONS_AGREED_V2");
        // For this brand, accepted terms lead straight to login, with no permissions review.
        assertStarts(LoginActivity.class, startAndRoute());

        // A test-keys tag in the build makes the device count as rooted.
        ShadowBuild.setTags("release-keys,test-keys");
        AppStartupActivity activity = Robolectric.setupActivity(AppStartupActivity.class);
        // The dialog fragment is committed in a later main-looper message, so the lookup would
        // find nothing before idling.
        ShadowLooper.idleMainLooper();
        SimpleMessageDialogFragment dialog = (SimpleMessageDialogFragment)
                activity.getSupportFragmentManager().findFragmentByTag("APP_STARTUP_DIALOG_FRAGMENT");
        assertNotNull(dialog);
        // The dialog cannot be dismissed, no next screen is started and the activity stays open,
        // so the app stays blocked.
        assertFalse(dialog.isCancelable());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void theRootedDeviceDialogKeepsItsTextsWhenRecreated() {
        useBrand("BrandTwo");
        store.putString("TERMS_AND_CONDITION_MORGAN_STANLEY", "MORGAN_STANLEY_CONDITIONS_AGREED_V2");
        ShadowBuild.setTags("release-keys,test-keys");
        ActivityController<AppStartupActivity> controller = Robolectric.buildActivity(AppStartupActivity.class).setup();
        ShadowLooper.idleMainLooper();

        // After recreation the restored dialog must still show the rooted-device message text, not
        // an empty dialog.
        controller.recreate();
        ShadowLooper.idleMainLooper();
        SimpleMessageDialogFragment dialog = (SimpleMessageDialogFragment)
                controller.get().getSupportFragmentManager().findFragmentByTag("APP_STARTUP_DIALOG_FRAGMENT");
        TextView message = dialog.requireDialog().findViewById(android.R.id.message);
        assertEquals(app.getString(com.alvavan.globalstockandrewards.R.string.login_screen_jailbroken_message), message.getText().toString());
        assertFalse(dialog.isCancelable());
    }

    @Test
    public void permissionBrandsShowTheReviewOnTheFirstRunOnly() {
        // Each brand shows the review on its first launch and goes to login on the second. The two
        // asserts after the loop show that each brand keeps its own shown flag.
        for (String brand : new String[] {"BrandThree", "BrandFour"}) {
            useBrand(brand);
            assertStarts(PermissionsReviewActivity.class, startAndRoute());
            assertStarts(LoginActivity.class, startAndRoute());
        }
        assertTrue(store.getBoolean("PERMISSIONS_SCREEN_SHOWN_MITSUBISHI"));
        assertTrue(store.getBoolean("PERMISSIONS_SCREEN_SHOWN"));
    }

    @Test
    public void acceptingTheTermsStoresTheMarkerAndMovesOn() {
        TermsAcceptanceActivity activity = Robolectric.setupActivity(TermsAcceptanceActivity.class);
        // The default brand accepts with one click: the marker is stored, the review starts and
        // the terms screen finishes.
        activity.findViewById(ViewIds.acceptButton).performClick();
        assertEquals("BARCLAYS_TERMS_CONDITIONS_AGREED_V1", store.getString("TERMS_AND_CONDITION_BARCLAYS"));
        assertStarts(PermissionsReviewActivity.class, shadowOf(activity).getNextStartedActivity());
        assertTrue(activity.isFinishing());

        installBrowser();
        TermsAcceptanceActivity again = Robolectric.setupActivity(TermsAcceptanceActivity.class);
        again.findViewById(ViewIds.privacyPolicyButton).performClick();
        Intent link = shadowOf(again).getNextStartedActivity();
        // The privacy link carries requested_lang=en, and installBrowser must run first so that it
        // opens in a browser.
        assertEquals("https://www.example.com/privacy?requested_lang=en", link.getDataString());
    }

    @Test
    public void stockPlanBrandMustOpenTheTermsFirstAcrossRecreation() {
        useBrand("BrandTwo");
        installBrowser();
        ActivityController<TermsAcceptanceActivity> controller =
                Robolectric.buildActivity(TermsAcceptanceActivity.class).setup();
        Button accept = controller.get().findViewById(ViewIds.acceptButton);
        // For this brand the button first reads "View Terms" and opens the terms URL instead of
        // accepting.
        assertEquals("View Terms", accept.getText().toString());
        accept.performClick();
        assertEquals(PolicyLink.GSPSMobileTermsAndConditions.getUrl(),
                shadowOf(controller.get()).getNextStartedActivity().getDataString());

        // The fact that the terms were opened survives recreation, so the button now reads
        // "Accept" and a click stores the marker.
        controller.recreate();
        TermsAcceptanceActivity recreated = controller.get();
        assertEquals("Accept", ((Button) recreated.findViewById(ViewIds.acceptButton)).getText().toString());
        recreated.findViewById(ViewIds.acceptButton).performClick();
        assertEquals("MORGAN_STANLEY_CONDITIONS_AGREED_V2", store.getString("TERMS_AND_CONDITION_MORGAN_STANLEY"));
        assertStarts(PermissionsReviewActivity.class, shadowOf(recreated).getNextStartedActivity());
    }

    @Test
    public void permissionsReviewRoutesByTheUsersAnswer() {
        PermissionsReviewActivity granted = Robolectric.setupActivity(PermissionsReviewActivity.class);
        granted.findViewById(ViewIds.requestPermissionButton).performClick();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
                shadowOf(granted).getLastRequestedPermission().requestedPermissions[0]);
        // 1585 is passed as the request code with a granted result, so the flow continues to
        // login.
        granted.onRequestPermissionsResult(1585, new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertStarts(LoginActivity.class, shadowOf(granted).getNextStartedActivity());

        PermissionsReviewActivity skipped = Robolectric.setupActivity(PermissionsReviewActivity.class);
        skipped.findViewById(ViewIds.skipButton).performClick();
        assertStarts(LoginActivity.class, shadowOf(skipped).getNextStartedActivity());

        PermissionsReviewActivity denied = Robolectric.setupActivity(PermissionsReviewActivity.class);
        // A denied result on a new activity, without clicking request first, still shows the
        // denied fragment after the looper is idled.
        denied.onRequestPermissionsResult(1585, new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                new int[] {PackageManager.PERMISSION_DENIED});
        ShadowLooper.idleMainLooper();
        Fragment shown = denied.getSupportFragmentManager().findFragmentByTag("PERMISSIONS_DENIED_FRAGMENT");
        assertTrue(shown instanceof PermissionsDeniedFragment);
        shown.requireView().findViewById(ViewIds.openSettingsButton).performClick();
        Intent settings = shadowOf(denied).getNextStartedActivity();
        // Open settings goes to this app's details page through a package: URI, and Continue still
        // leads to login and finishes the activity.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
        shown.requireView().findViewById(ViewIds.continueButton).performClick();
        assertStarts(LoginActivity.class, shadowOf(denied).getNextStartedActivity());
        assertTrue(denied.isFinishing());
    }

    @Test
    public void theDeniedScreenStaysAloneWhenRecreated() {
        ActivityController<PermissionsReviewActivity> controller =
                Robolectric.buildActivity(PermissionsReviewActivity.class).setup();
        controller.get().onRequestPermissionsResult(1585, new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                new int[] {PackageManager.PERMISSION_DENIED});
        ShadowLooper.idleMainLooper();

        controller.recreate();
        ShadowLooper.idleMainLooper();
        // After recreation only the denied fragment is restored, and the review fragment is not
        // added on top of it.
        assertNull(controller.get().getSupportFragmentManager().findFragmentByTag("PERMISSIONS_REVIEW_FRAGMENT"));
        assertTrue(controller.get().getSupportFragmentManager().findFragmentByTag("PERMISSIONS_DENIED_FRAGMENT")
                instanceof PermissionsDeniedFragment);
    }

    @Test
    public void linksOpenInABrowserOrOfferTheStore() {
        FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
        BrowserLinks.openUrlString(activity, "https://www.example.com/help");
        // With no browser installed, nothing starts at once and the fallback dialog appears only
        // after idling.
        assertNull(shadowOf(activity).getNextStartedActivity());
        ShadowLooper.idleMainLooper();
        BrowserDialogFragment dialog = (BrowserDialogFragment)
                activity.getSupportFragmentManager().findFragmentByTag("BROWSER_NOT_AVAILABLE_FRAGMENT");
        assertNotNull(dialog);
        // The dialog's positive button opens the market details URI for the browser.
        dialog.requireView().findViewById(com.alvavan.globalstockandrewards.R.id.alertDialogVerticalPositiveButton).performClick();
        assertEquals("market://details?id=com.android.chrome", shadowOf(activity).getNextStartedActivity().getDataString());

        installBrowser();
        BrowserLinks.openUrlString(activity, "https://www.example.com/help");
        // Once a browser resolves, the link is started directly as a VIEW intent with the
        // unchanged URL.
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://www.example.com/help", opened.getDataString());
    }
}
