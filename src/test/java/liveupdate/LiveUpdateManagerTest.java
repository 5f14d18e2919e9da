/*
 * Drives the LiveUpdateManager singleton with a RecordingStapler engine and records listener
 * callbacks in order. A start made before any engine is installed reports failure, and a restart
 * after installing one reports success. Two packages failing offline yield a single failure and
 * leave no pending updates. Callbacks are delivered through the main looper, so awaitCalls pumps
 * it while polling.
 */
package liveupdate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.fenvarel.mvip.deviceHygiene.RecordingStapler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LiveUpdateManagerTest {
    private Context context;
    private final List<String> calls = Collections.synchronizedList(new ArrayList<>());
    private final UpdateListener listener = new UpdateListener() {
        @Override public void onUpdateSuccess() { calls.add("success"); }
        @Override public void onUpdateFailure() { calls.add("failure"); }
    };

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // The manager is reached through getInstance, so singleton state is reset before each
        // test.
        RecordingStapler.resetSingletons();
    }

    /** Runs the main looper until the listener has been called count times, then a little longer. */
    private void awaitCalls(int count) throws InterruptedException {
        // Polls for at most ten seconds. On timeout it returns without failing, and the assertions
        // then report the short call list.
        long end = System.currentTimeMillis() + 10000;
        while (calls.size() < count && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // The extra ten idle rounds, about 200 ms in all, give any late unexpected callback the
        // chance to arrive, so the exact-list assertions catch it.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void restartAfterAFailedStartWithNoPackagesSucceeds() throws Exception {
        LiveUpdateManager.getInstance().startUpdate(listener, context);
        awaitCalls(1);
        new RecordingStapler().installInto(context);

        LiveUpdateManager.getInstance().startUpdate(listener, context);
        awaitCalls(2);

        assertEquals(List.of("failure", "success"), calls);
    }

    @Test
    public void twoPackagesFailingOfflineGiveOneFailureAtTheEnd() throws Exception {
        RecordingStapler engine = new RecordingStapler().installInto(context);
        engine.packages.add(RecordingStapler.updatePackage("defs", 1));
        engine.packages.add(RecordingStapler.updatePackage("rules", 1));
        // With no active network, both packages are attempted offline.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        LiveUpdateManager.getInstance().startUpdate(listener, context);
        awaitCalls(1);

        // One failure in total, not one per package.
        assertEquals(List.of("failure"), calls);
        assertFalse(LiveUpdateManager.getInstance().hasPendingUpdates());
    }
}
