/*
 * Runs complete live updates against a local LiveUpdateServer and checks the sequence of status
 * maps the observer reports. Each test publishes packages or changes the environment, such as
 * battery level or a stopped server, then calls run, which starts a LiveUpdate, pumps the main
 * looper until the completion status arrives and returns the collected statuses. Assertions read
 * the status just before completion, where the outcome of the component appears. Storage
 * statistics are registered first so that free-space checks do not stop updates.
 */
package app.liveupdate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import liveupdate.server.LiveUpdateServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class LiveUpdateTest {
    private Context context;
    private LiveUpdateServer server;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Both the app's external files directory and the data directory report free blocks, so
        // free-space checks pass in the sandbox.
        ShadowStatFs.registerStats(context.getExternalFilesDir(null), 100000, 100000, 100000);
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 100000, 100000);
        // Each test gets a fresh server, which tearDown stops.
        server = new LiveUpdateServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * The registered sequence is what the server's published sequence is compared against; the
     * upgrade flag is always set, so the component is always offered for update.
     */
    private static HashMap<String, String> component(String id, long registeredSequence) {
        HashMap<String, String> c = new HashMap<>();
        c.put("lu.registration.component_product_id", id);
        c.put("lu.registration.component_product_version", "1.0");
        c.put("lu.registration.component_product_language", "EN");
        c.put("lu.registration.component_sequence_number", String.valueOf(registeredSequence));
        c.put("lu.registration.component_need_upgrade", "true");
        return c;
    }

    /** Runs one update on the main thread and returns the status maps (not progress) up to completion. */
    private List<HashMap<String, String>> run(HashMap<String, String> component) throws InterruptedException {
        // Security is disabled and Wi-Fi-only is off so the update can run over the local
        // unsecured server in the sandbox.
        HashMap<String, String> settings = new HashMap<>();
        settings.put("lu.settings.server_address", server.url());
        settings.put("lu.settings.wifi_only", "false");
        settings.put("lu.settings.enable_security", "false");
        final List<HashMap<String, String>> statuses = new ArrayList<>();
        // Only status-type updates are kept, so progress updates never appear in the list the
        // tests index from the end.
        new LiveUpdate(context, component, settings).start(update -> {
            if ("lu.observer.liveupdate_state_type_status".equals(update.get("lu.observer.liveupdate_state_type"))) {
                statuses.add(update);
            }
        });
        // Polls for up to 10 s until the last status is liveupdate_complete, idling the main
        // looper each pass so queued callbacks can run.
        long end = System.currentTimeMillis() + 10000;
        while ((statuses.isEmpty() || !"lu.observer.status.liveupdate_complete".equals(
                statuses.get(statuses.size() - 1).get("lu.observer.component_status")))
                && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // Fails here if the update did not complete within the deadline.
        assertEquals("lu.observer.status.liveupdate_complete", statuses.get(statuses.size() - 1).get("lu.observer.component_status"));
        return statuses;
    }

    /**
     * fromEnd 0 is the final status and 1 is the one before it, which carries the component's
     * outcome.
     */
    private static String status(List<HashMap<String, String>> statuses, int fromEnd) {
        return statuses.get(statuses.size() - 1 - fromEnd).get("lu.observer.component_status");
    }

    @Test
    public void newerSequenceIsDownloadedAndExtractedIntoThePatchFolder() throws Exception {
        Map<String, byte[]> files = new LinkedHashMap<>();
        // LinkedHashMap keeps the order, so the directory entry is given before the file inside
        // it.
        files.put("defs/", new byte[0]);
        files.put("defs/rules.dat", "rule-set 42".getBytes(StandardCharsets.UTF_8));
        // The published sequence 20240101 is newer than the registered 20230101, so a download is
        // expected.
        server.publish("Scan_Defs", "1.0", "EN", 20240101L, "defs_20240101.zip", files);

        List<HashMap<String, String>> statuses = run(component("Scan_Defs", 20230101L));

        // The status just before completion is finish_download; its patch folder holds the
        // extracted tree, and the file content proves the archive was unpacked.
        HashMap<String, String> done = statuses.get(statuses.size() - 2);
        assertEquals("lu.observer.status.component_finish_download", done.get("lu.observer.component_status"));
        assertEquals("20240101", done.get("lu.observer.component_sequence_number"));
        File extracted = new File(done.get("lu.observer.component_patch_folder"), "defs/rules.dat");
        assertEquals("rule-set 42", new String(Files.readAllBytes(extracted.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void registeredSequenceAtTheLatestIsReportedAsAlreadyLatest() throws Exception {
        // Published sequence equals the registered 7, so nothing is downloaded and the reported
        // sequence stays 7.
        server.publish("defs", "1.0", "EN", 7L, "defs_7.zip", new HashMap<>());

        List<HashMap<String, String>> statuses = run(component("defs", 7L));

        assertEquals("lu.observer.status.component_already_latest", status(statuses, 1));
        assertEquals("7", statuses.get(statuses.size() - 2).get("lu.observer.component_sequence_number"));
    }

    @Test
    public void lowBatteryStopsTheUpdateBeforeAnyDownload() throws Exception {
        // A sticky battery broadcast at level 5 of scale 100, meaning 5 percent, which must stop
        // the update before it downloads.
        context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 5).putExtra(BatteryManager.EXTRA_SCALE, 100));

        List<HashMap<String, String>> statuses = run(component("defs", 1L));

        assertEquals("lu.observer.status.error_battery_too_low", status(statuses, 1));
    }

    @Test
    public void unknownComponentReportsTheMissingCatalog() throws Exception {
        // No package was published under this id, so the server has no catalog for it and the
        // reported return state code is EES_TRI_FILE_NOT_FOUND.
        List<HashMap<String, String>> statuses = run(component("unpublished", 1L));

        HashMap<String, String> error = statuses.get(statuses.size() - 2);
        assertEquals("lu.observer.status.error_component_while_update", error.get("lu.observer.component_status"));
        assertEquals("EES_TRI_FILE_NOT_FOUND", error.get("lu.observer.component_return_state_code"));
    }

    @Test
    public void unreachableServerReportsConnectFailure() throws Exception {
        // Stopping the server before the run makes every connection fail; tearDown stops it again.
        server.stop();

        List<HashMap<String, String>> statuses = run(component("defs", 1L));

        // Checked anywhere in the list, since the connect failure need not be the status just
        // before completion.
        assertTrue(statuses.stream().anyMatch(s ->
                "lu.observer.status.error_connect_server_fail".equals(s.get("lu.observer.component_status"))));
    }
}
