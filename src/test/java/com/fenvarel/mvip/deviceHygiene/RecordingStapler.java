package com.fenvarel.mvip.deviceHygiene;

import android.content.Context;

import com.symantec.starmobile.stapler.IClassifier;
import com.symantec.starmobile.stapler.IJob;
import com.symantec.starmobile.stapler.ILiveUpdatePackage;
import com.symantec.starmobile.stapler.IStapler;
import com.symantec.starmobile.stapler.StaplerException;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Test engine standing behind the licence check: records the jobs queued and flushed and lists the
 * packages the test gives it. Also resets the app's singletons between tests.
 */
public class RecordingStapler implements IStapler {
    public final List<ILiveUpdatePackage> packages = new ArrayList<>();
    public final List<IJob> queued = Collections.synchronizedList(new ArrayList<>());
    public volatile int flushes;

    public static void resetSingletons() throws Exception {
        setStatic(DeviceHygieneScanner.class, "instance", null);
        setStatic(liveupdate.LiveUpdateManager.class, "instance", null);
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Puts this engine into the scanner as an initialised stapler. */
    public RecordingStapler installInto(Context context) throws Exception {
        Field f = DeviceHygieneScanner.class.getDeclaredField("stapler");
        f.setAccessible(true);
        f.set(DeviceHygieneScanner.getInstance(context), this);
        return this;
    }

    @Override public void initialize(String libraryDir, String licenseKey) {
        throw new AssertionError("an installed engine is already initialised");
    }
    @Override public List<String> listClassifiers(long flags) { return new ArrayList<>(); }
    @Override public void enable(String classifierName) { }
    @Override public IClassifier getClassifier(String classifierName) { throw new AssertionError(classifierName); }
    @Override public Object getSetting(String name) { return "LiveUpdatePackages".equals(name) ? packages : null; }
    @Override public void onLiveUpdate(ILiveUpdatePackage updatePackage, File patchFolder) { }
    @Override public void queueJob(IJob job) throws StaplerException { queued.add(job); }
    @Override public void flushJobs() { flushes++; }

    public static ILiveUpdatePackage updatePackage(final String product, final long sequence) {
        return new ILiveUpdatePackage() {
            long seq = sequence;
            String version = "1.0";
            @Override public String getProduct() { return product; }
            @Override public String getVersion() { return version; }
            @Override public String getLanguage() { return "EN"; }
            @Override public long getSequenceNumber() { return seq; }
            @Override public void setSequenceNumber(long s) { seq = s; }
            @Override public void setVersion(String v) { version = v; }
        };
    }
}
