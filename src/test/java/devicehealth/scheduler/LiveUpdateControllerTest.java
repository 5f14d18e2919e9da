/*
 * Tests the three outcomes of LiveUpdateController.startLiveUpdate. With the malware scan enabled
 * and no recent update it succeeds: it records the update time, queues an apk scan item in the
 * RecordingStapler installed into the context and keeps the malware job scheduled. With an update
 * within the interval, or with the scan disabled, it reports failure at once. The constructor
 * stores the account before it rejects a device ID longer than twenty characters.
 */
package devicehealth.scheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import app.credential2.VipException;
import com.fenvarel.mvip.deviceHygiene.RecordingStapler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import liveupdate.UpdateListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LiveUpdateControllerTest {
    private Context context;
    /**
     * The list is synchronized because the listener may be called off the test thread while the
     * test reads it.
     */
    private final List<String> calls = Collections.synchronizedList(new ArrayList<>());
    private final UpdateListener listener = new UpdateListener() {
        @Override public void onUpdateSuccess() { calls.add("success"); }
        @Override public void onUpdateFailure() { calls.add("failure"); }
    };

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Singletons are reset so state from an earlier test does not carry over.
        RecordingStapler.resetSingletons();
    }

    private void enableScan() {
        // Scanning is off unless EnableMalwareScan is true in DeviceHealthData; the disabled-scan
        // test skips this call.
        context.getSharedPreferences("DeviceHealthData", Context.MODE_PRIVATE).edit()
                .putBoolean("EnableMalwareScan", true).commit();
    }

    @Test
    public void successStoresTheTimeThenScansAppsAndKeepsTheJobScheduled() throws Exception {
        enableScan();
        RecordingStapler engine = new RecordingStapler().installInto(context);

        new LiveUpdateController(context, "acct-1", "device-1").startLiveUpdate(listener);
        long end = System.currentTimeMillis() + 10000;
        // Idles the main looper until the listener has answered and the engine has flushed, for at
        // most 10 s of real time.
        while ((calls.isEmpty() || engine.flushes == 0) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }

        assertEquals(List.of("success"), calls);
        assertTrue(HealthUtils.getPrefLong(context, "LastLiveUpdateTime") > 0);
        assertEquals("apk", engine.queued.get(0).getTaggable().tag("type"));
        assertTrue(HealthUtils.isMalwareJobScheduled(context));
    }

    @Test
    public void updateWithinTheIntervalFailsAtOnce() throws Exception {
        enableScan();
        // An update 60 s ago is still inside the interval, so the failure must come synchronously:
        // the list is checked without idling.
        HealthUtils.putPrefLong(context, "LastLiveUpdateTime", System.currentTimeMillis() - 60000);

        new LiveUpdateController(context, "acct-1", "device-1").startLiveUpdate(listener);

        assertEquals(List.of("failure"), calls);
    }

    @Test
    public void disabledScanFailsAtOnce() throws Exception {
        new LiveUpdateController(context, "acct-1", "device-1").startLiveUpdate(listener);

        assertEquals(List.of("failure"), calls);
    }

    @Test
    public void deviceIdOverTwentyCharactersIsRejectedAfterStoringTheAccount() {
        // This device ID is 22 characters long, two over the limit.
        assertThrows(VipException.class, () -> new LiveUpdateController(context, "acct-2", "d123456789012345678901"));
        // The account is stored even though the constructor throws.
        assertEquals("acct-2", HealthUtils.getPrefString(context, "accountID"));
    }
}
