/*
 * Checks device-data collection on a Robolectric device. One test runs the utility task and polls
 * the shared DeviceInfo until its advertising ID, filled in later, appears, then reads the stored
 * emulator verdicts. The other installs a package with a launcher activity and calls
 * EmulatorDetection directly, checking both its verdict array and its JSON log.
 */
package com.rsa.mobilesdk.sdk;

import static com.rsa.mobilesdk.sdk.RsaTestSupport.installPackage;
import static com.rsa.mobilesdk.sdk.RsaTestSupport.installPlayServices;
import static com.rsa.mobilesdk.sdk.RsaTestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GenericUtilityTaskTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void executeTaskStoresEmulatorResultAndAdvertisingId() throws Exception {
        installPlayServices(app);
        DeviceInfo deviceInfo = new DeviceInfo(0);

        new GenericUtilityTask(app, deviceInfo, false, false).executeTask();

        // The advertising ID arrives after executeTask returns, so the test polls the JSON until
        // the key stops being null and only then reads the emulator array.
        waitFor(() -> !new JSONObject(deviceInfo.toJSONString(false, null)).isNull("AdvertisingID"));
        // On the plain test device all three emulator checks report false.
        assertEquals("[false,false,false]", new JSONObject(deviceInfo.toJSONString(false, null)).getJSONArray("EmulatorDetected").toString());
    }

    @Test
    public void emulatorAppIsDetectedAndLoggedWithItsIndex() throws Exception {
        installPackage(app, "com.bluestacks", 1);
        ComponentName launcher = new ComponentName("com.bluestacks", "com.bluestacks.Launcher");
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The package gets an activity with a MAIN filter in the LAUNCHER and DEFAULT categories,
        // so queries for launchable activities of that package return it.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, filter);
        EmulatorDetection detection = new EmulatorDetection(app, true);

        // Only the second of the three checks fires, which pins down which check reacts to this
        // installed app.
        assertArrayEquals(new Boolean[]{false, true, false}, detection.detectEmulator());
        JSONArray logs = new JSONObject(detection.getLogs()).getJSONArray("EmulatorDetection");
        // The first log entry must end in the suffix the detection writes for this hit.
        assertTrue(logs.getString(0).endsWith("-2001-1"));
    }
}
