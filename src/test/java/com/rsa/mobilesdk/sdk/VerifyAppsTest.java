/*
 * Tests the Verify Apps features: a full collection run that must flag a harmful package, and
 * direct calls on the VerifyAppsInternal singleton. The direct calls post their replies to the
 * main looper, and listeners built from method references gather them in lists. Replies arrive
 * only when the main looper is idled, so every direct test idles once and then checks the count
 * and order of replies.
 */
package com.rsa.mobilesdk.sdk;

import static com.rsa.mobilesdk.sdk.RsaTestSupport.installPackage;
import static com.rsa.mobilesdk.sdk.RsaTestSupport.installPlayServices;
import static com.rsa.mobilesdk.sdk.RsaTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.provider.Settings;

import com.rsa.mobilesdk.sdk.verifyapps.IVerifyApps;
import com.rsa.mobilesdk.sdk.verifyapps.VerifyAppsApi;
import com.rsa.mobilesdk.sdk.verifyapps.VerifyAppsInternal;
import com.rsa.mobilesdk.sdk.verifyapps.VerifyAppsMessages;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VerifyAppsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Replies are kept in call order, so index 0 is the answer to the first request.
     */
    private final List<VerifyAppsApi.VerifyAppsResponse> replies = new ArrayList<>();
    private final VerifyAppsApi.OnCompleteListener<VerifyAppsApi.VerifyAppsResponse> listener = replies::add;
    private final List<VerifyAppsApi.HarmfulAppsResponse> harmfulReplies = new ArrayList<>();
    private final VerifyAppsApi.OnCompleteListener<VerifyAppsApi.HarmfulAppsResponse> harmfulListener = harmfulReplies::add;

    @Test
    public void harmfulAppFoundThroughVerifyAppsChain() throws Exception {
        installPlayServices(app);
        // The test treats this package as harmful; collection must report it once the asynchronous
        // Verify Apps chain finishes.
        installPackage(app, "com.kingroot.kinguser", 1);
        CollectDeviceData data = new CollectDeviceData.BasicDeviceBuilder().setSafetyNetVerifyAppsFlag(true).build(app, true);

        waitFor(() -> new JSONObject(data.collectInfo(false, null)).optBoolean("HarmfulAppsDetected"));
    }

    @Test
    public void enableVerifyAppsTurnsItOn() {
        installPlayServices(app);
        // With the verifier setting at 0 the first query reports the feature off, so a true second
        // reply shows that enableVerifyApps changed it.
        Settings.Global.putInt(app.getContentResolver(), "package_verifier_enable", 0);
        IVerifyApps verifyApps = VerifyAppsInternal.getInstance(app);

        verifyApps.isVerifyAppsEnabled(listener);
        verifyApps.enableVerifyApps(listener);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(2, replies.size());
        // Status true means the query itself succeeded even though the feature was off.
        assertTrue(replies.get(0).getStatus());
        assertFalse(replies.get(0).isVerifyAppsEnabled());
        assertTrue(replies.get(1).isVerifyAppsEnabled());
    }

    @Test
    public void inlineListenersGetTheirResults() {
        installPlayServices(app);
        IVerifyApps verifyApps = VerifyAppsInternal.getInstance(app);

        verifyApps.isVerifyAppsEnabled(replies::add);
        verifyApps.enableVerifyApps(replies::add);
        verifyApps.listHarmfulApps(harmfulReplies::add);
        // Nothing in the test references the inline lambdas, so the counts pass only if the
        // pending requests keep them reachable through a collection.
        System.gc();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(2, replies.size());
        assertEquals(1, harmfulReplies.size());
    }

    @Test
    public void listHarmfulAppsReportsFailedRequestOnce() {
        // Play services not installed: the request fails
        VerifyAppsInternal.getInstance(app).listHarmfulApps(harmfulListener);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, harmfulReplies.size());
        assertFalse(harmfulReplies.get(0).getStatus());
        // The failure carries the general Verify Apps error code, and exactly one reply is
        // delivered.
        assertEquals(VerifyAppsMessages.GENERAL_ERROR_VERIFY_APPS.getCode(), harmfulReplies.get(0).getStatusCode());
    }
}
