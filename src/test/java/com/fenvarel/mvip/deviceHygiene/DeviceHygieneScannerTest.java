package com.fenvarel.mvip.deviceHygiene;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import app.credential2.VipException;
import com.fenvarel.mvip.deviceHygiene.malware.MalwareScanJob;
import com.fenvarel.mvip.deviceHygiene.malware.MalwareStatus;
import com.symantec.starmobile.stapler.IJob;
import com.symantec.starmobile.stapler.StaplerException;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class DeviceHygieneScannerTest {
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        RecordingStapler.resetSingletons();
        install("com.example.user", 0);
        install("com.example.system", ApplicationInfo.FLAG_SYSTEM);
    }

    private void install(String name, int flags) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = name;
        info.applicationInfo.flags = flags;
        info.applicationInfo.publicSourceDir = "/data/app/" + name + "/base.apk";
        shadowOf(context.getPackageManager()).installPackage(info);
    }

    private static List<String> types(List<IJob> jobs) {
        List<String> types = new ArrayList<>();
        for (IJob job : jobs) {
            types.add(job.getTaggable().tag("type"));
        }
        return types;
    }

    @Test
    public void scanIsRefusedByTheEngineLicenceCheck() {
        VipException e = assertThrows(VipException.class,
                () -> DeviceHygieneScanner.getInstance(context).scan(8, null));

        assertTrue(e.getCause() instanceof StaplerException);
    }

    @Test
    public void jobsRefusedByAnUninitialisedEngineReachTheErrorListener() {
        DeviceHygieneScanner scanner = DeviceHygieneScanner.getInstance(context);
        assertThrows(VipException.class, () -> scanner.scan(2, null));
        List<VipException> reported = new ArrayList<>();

        assertThrows(VipException.class, () -> scanner.scan(2, reported::add));

        assertEquals(1, reported.size());
        assertSame(scanner.reporter.lastError, reported.get(0).getCause());
    }

    @Test
    public void aScanThatQueuesNothingAfterASuccessfulOneTellsTheErrorListener() throws Exception {
        DeviceHygieneScanner scanner = DeviceHygieneScanner.getInstance(context);
        new RecordingStapler().installInto(context);
        scanner.scan(2, null);
        new RecordingStapler() {
            @Override public void queueJob(IJob job) throws StaplerException { throw new StaplerException("refused"); }
        }.installInto(context);
        List<VipException> reported = new ArrayList<>();

        scanner.scan(2, reported::add);

        assertEquals(1, reported.size());
    }

    @Test
    public void eachTaskBitQueuesItsTaggedJobsAndFlushesOnce() throws Exception {
        RecordingStapler engine = new RecordingStapler().installInto(context);
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                        NetworkInfo.State.CONNECTED));

        DeviceHygieneScanner.getInstance(context).scan(8 | 4 | 2, null);

        // one apk job per non-system package (the app itself and com.example.user), network security and
        // Wi-Fi reputation, device
        String targets = "";
        for (IJob job : engine.queued) {
            if (job instanceof MalwareScanJob) {
                targets += job.getTarget();
                assertEquals("security,performance", job.getTaggable().tag("scan"));
            }
        }
        assertTrue(targets.contains("com.example.user") && !targets.contains("com.example.system"));
        assertEquals(List.of("apk", "apk", "network", "network", "device"), types(engine.queued));
        assertEquals("Karma", engine.queued.get(2).getTaggable().tag("exclude_classifier"));
        assertEquals("reputation", engine.queued.get(3).getTaggable().tag("scan"));
        assertEquals(1, engine.flushes);
    }

    @Test
    public void scanPackageInitialisesTheEngineFirst() {
        assertThrows(VipException.class,
                () -> DeviceHygieneScanner.getInstance(context).scanPackage("com.example.user"));
    }

    @Test
    public void appsChangedScansAppsAndTellsTheCallback() throws Exception {
        RecordingStapler engine = new RecordingStapler().installInto(context);
        List<MalwareStatus> results = new ArrayList<>();

        DeviceHygieneScanner.getInstance(context).onAppsChanged((status, e) -> results.add(status));

        assertEquals(List.of("apk", "apk"), types(engine.queued));
        assertEquals(List.of(MalwareStatus.ENABLED), results);
    }
}
