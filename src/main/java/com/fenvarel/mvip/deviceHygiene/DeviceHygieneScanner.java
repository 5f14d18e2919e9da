/*
 * Turns scan requests into engine jobs. It builds tagged jobs for installed non-system apps, the
 * device, network security and the current Wi-Fi access point, queues them on a lazily created
 * stapler engine, and flushes the queue. One shared instance holds the engine, a reporter that
 * remembers the last queue error, and a list of jobs queued but not yet flushed, guarded by
 * locking on that list. A failed queue is reported and skipped, and a failed flush in scan ends it
 * with a VipException.
 */
package com.fenvarel.mvip.deviceHygiene;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.fenvarel.mvip.deviceHygiene.malware.MalwareScanJob;
import com.fenvarel.mvip.deviceHygiene.malware.MalwareStatus;
import com.symantec.starmobile.accesspoint.AccessPointInfo;
import com.symantec.starmobile.engine.FileInfo;
import com.symantec.starmobile.stapler.IStapler;
import com.symantec.starmobile.stapler.ITaggable;
import com.symantec.starmobile.stapler.StaplerException;
import com.symantec.starmobile.stapler.StaplerFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import devicehealth.scheduler.ErrorListener;
import devicehealth.scheduler.HealthUtils;
import app.credential2.VipException;
import scan.ScanCallback;

public class DeviceHygieneScanner {

    private Context context;
    public ScanReporter reporter;
    private static DeviceHygieneScanner instance = null;
    private IStapler stapler;
    private final ArrayList<ScanJob> jobs;

    private DeviceHygieneScanner(Context context) {
        this.context = context;
        this.reporter = new ScanReporter(context);
        this.jobs = new ArrayList<ScanJob>();
    }

    /**
     * Creates the single instance lazily; each call swaps in the given context, so later package
     * and system lookups use the most recent caller's context.
     */
    public static DeviceHygieneScanner getInstance(Context context) {
        if (instance == null) {
            instance = new DeviceHygieneScanner(context);
        }
        instance.context = context;
        return instance;
    }

    /**
     * A null or empty name lists every installed package. A named package is looked up with its
     * permissions, and any lookup exception falls back to every installed package. System packages
     * are dropped either way, so a named system app yields an empty list.
     */
    private List<FileInfo> collectPackages(String packageName) {
        PackageManager pm;
        List<FileInfo> files;
        List<PackageInfo> packages;
        if (packageName == null || packageName.isEmpty()) {
            pm = this.context.getPackageManager();
            packages = pm.getInstalledPackages(0);
        } else {
            pm = this.context.getPackageManager();
            PackageInfo packageInfo = null;
            try {
                packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
                packages = new ArrayList<PackageInfo>();
                packages.add(packageInfo);
            } catch (Exception ex) {
                // fall back to all installed packages
                packages = this.context.getPackageManager().getInstalledPackages(0);
            }
        }
        files = new ArrayList<FileInfo>();
        for (PackageInfo pi : packages) {
            if ((pi.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                continue;
            }

            // Key 1 gets the APK path, key 3 the PackageInfo and key 4 the package name.
            FileInfo fi = new FilePropertyBag();
            fi.set(1, pi.applicationInfo.publicSourceDir);
            fi.set(3, pi);
            fi.set(4, pi.packageName);
            files.add(fi);
        }
        return files;
    }

    /**
     * Builds one reputation job for the connected access point from its SSID and BSSID, with the
     * current time under key 10000; it runs only when HealthUtils.isOnWifi returns 2.
     */
    private void scanWifi() {

        // only when the device is on Wi-Fi
        if (HealthUtils.isOnWifi(this.context) == 2) {
            // get network information
            WifiManager wifiManager = (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();

            String ssid = wifiInfo.getSSID();
            String bssid = wifiInfo.getBSSID();

            // scan network
            AccessPointInfo ap = new AccessPointPropertyBag();
            ap.set(1, ssid);
            ap.set(2, bssid);
            ap.set(10000, System.currentTimeMillis());

            ScanJob job = new ScanJob(this);
            ITaggable taggable = job.getTaggable();
            taggable.tag("type", "network");
            taggable.tag("scan", "reputation");
            job.setTarget(ap);

            try {
                // The job is queued and recorded under one lock, so the list matches what the
                // engine accepted; a queue failure leaves the job out of the list.
                synchronized (this.jobs) {
                    this.stapler.queueJob(job);
                    this.jobs.add(job);
                }
            } catch (StaplerException ex) {
                reporter.reportError(taggable.tag("type"), job.describeTarget(), ex);
            }
        }
    }

    /**
     * Queues one security-and-performance job per installed non-system app.
     */
    private void scanApps() {
        List<FileInfo> files = collectPackages(null);

        for (FileInfo file : files) {
            // Passes false here, while scanPackage passes true for a one-file list.
            ScanJob job = new MalwareScanJob(this, false);
            ITaggable taggable = job.getTaggable();
            taggable.tag("type", "apk");
            taggable.tag("scan", "security");
            // With ScanJob's TaggableStore, this second scan tag is joined to the first as
            // "security,performance".
            taggable.tag("scan", "performance");
            job.setTarget(file);

            try {
                synchronized (this.jobs) {
                    this.stapler.queueJob(job);
                    this.jobs.add(job);
                }
            } catch (StaplerException ex) {
                ex.printStackTrace();
                reporter.reportError(taggable.tag("type"), job.describeTarget(), ex);
            }
        }
    }

    /**
     * The device job gets tags but no target, so describeTarget gives an empty string in its error
     * report.
     */
    private void scanDevice() {
        ScanJob job = new ScanJob(this);
        ITaggable taggable = job.getTaggable();
        taggable.tag("type", "device");
        taggable.tag("scan", "security");

        try {
            synchronized (this.jobs) {
                this.stapler.queueJob(job);
                this.jobs.add(job);
            }
        } catch (StaplerException ex) {
            reporter.reportError(taggable.tag("type"), job.describeTarget(), ex);
        }
    }

    private void scanNetworkSecurity() {
        ScanJob job = new ScanJob(this);
        ITaggable taggable = job.getTaggable();
        taggable.tag("type", "network");
        taggable.tag("scan", "security");
        // Tags the job to leave out the Karma classifier; like the device job, it has no target.
        taggable.tag("exclude_classifier", "Karma");

        try {
            synchronized (this.jobs) {
                this.stapler.queueJob(job);
                this.jobs.add(job);
            }
        } catch (StaplerException ex) {
            reporter.reportError(taggable.tag("type"), job.describeTarget(), ex);
        }
    }

    /**
     * task is a bit mask: 8 apps, 4 network security and Wi-Fi, 2 device, 1 device plus network
     * security and Wi-Fi. For example, task 12 queues the app jobs and then the network jobs. Task
     * 3 queues the device job twice, because bits 2 and 1 each add one.
     */
    public void scan(int task, ErrorListener errorListener) throws VipException {
        if (this.stapler == null) {
            initStapler();
        }

        // installed applications
        if ((task & 8) != 0) {
            scanApps();
        }

        // network
        if ((task & 4) != 0) {
            scanNetworkSecurity();
            // Any exception from the Wi-Fi step is printed and dropped, so the jobs already queued
            // still get flushed.
            try {
                scanWifi();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        // device
        if ((task & 2) != 0) {
            scanDevice();
        }

        // device and network
        if ((task & 1) != 0) {
            scanDevice();
            scanNetworkSecurity();
            try {
                scanWifi();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        synchronized (this.jobs) {
            try {
                // the reason of no jobs queued should be returned
                if (jobs.size() == 0) {
                    // With nothing queued, the listener gets the reporter's last queue error, if
                    // there is one, wrapped in a VipException; the flush below still runs.
                    if (errorListener != null && reporter.lastError != null) {
                        errorListener.onError(new VipException(VipException.ErrorCode.E_DEVICE_HYGIENE_GENERAL_FAILED, reporter.lastError));
                    }
                }
                this.stapler.flushJobs();
                // Flushed jobs are the engine's now, so the next scan counts only its own.
                this.jobs.clear();
            } catch (StaplerException ex) {
                // The list is cleared on failure too, so jobs from a failed flush are not counted
                // by the next scan.
                this.jobs.clear();
                ex.printStackTrace();
                throw new VipException(VipException.ErrorCode.E_DEVICE_HYGIENE_GENERAL_FAILED, ex);
            }
        }
    }

    /**
     * Rescans only installed apps (bit 8), then reports ENABLED to the callback with no error; a
     * VipException from scan skips the callback.
     */
    public void onAppsChanged(ScanCallback callback) throws VipException {
        scan(8, null);
        callback.onResult(MalwareStatus.ENABLED, null);
    }

    /**
     * Queues a scan of the given package, or of all installed
     * non-system packages if it is not found.
     *
     * @param packageName the target package name
     */
    public void scanPackage(String packageName) throws VipException {
        if (this.stapler == null) {
            initStapler();
        }
        List<FileInfo> files = collectPackages(packageName);

        for (FileInfo file : files) {
            ScanJob job;
            // Only a one-file list gets true, as when a named package is found. A larger list,
            // from an empty name or a failed lookup, gets false for each job.
            if (files.size() > 1) {
                job = new MalwareScanJob(this, false);
            } else {
                job = new MalwareScanJob(this, true);
            }

            ITaggable taggable = job.getTaggable();
            taggable.tag("type", "apk");
            taggable.tag("scan", "security");
            taggable.tag("scan", "performance");
            job.setTarget(file);

            try {
                synchronized (this.jobs) {
                    // Each job is flushed as soon as it is queued and then removed, so a
                    // successful job does not stay counted in jobs for scan's empty check.
                    this.stapler.queueJob(job);
                    this.jobs.add(job);
                    this.stapler.flushJobs();
                    this.jobs.remove(job);
                }
            } catch (StaplerException ex) {
                reporter.reportError(taggable.tag("type"), job.describeTarget(), ex);
            }
        }
    }

    public synchronized IStapler getStapler() {
        return this.stapler;
    }

    public synchronized void initStapler() throws VipException {
        // When the account ID from preferences is present, it is appended to this base key before
        // initialize.
        String licenseKey = "YOUR_STAPLER_LICENSE_KEY";
        try {
            this.stapler = StaplerFactory.createStapler(this.context);
            // The engine's storage directory under the app's files dir is created before its path
            // is passed to initialize.
            File libDir = new File(this.context.getFilesDir(), "StarLibStorage");
            if (!libDir.exists()) {
                libDir.mkdirs();
            }
            String u = HealthUtils.getPrefString(this.context, "accountID");
            if (u != null && !u.isEmpty()) {
                licenseKey = licenseKey + u;
            }
            this.stapler.initialize(libDir.getAbsolutePath(), licenseKey);
            // A failure while listing or enabling the Europa classifier is only printed, and setup
            // goes on.
            try {
                if (this.stapler.listClassifiers(2L).contains("Europa")) {
                    this.stapler.enable("Europa");
                }
            } catch (StaplerException ex) {
                ex.printStackTrace();
            }
        } catch (StaplerException ex) {
            ex.printStackTrace();
            throw new VipException(VipException.ErrorCode.E_DEVICE_HYGIENE_GENERAL_FAILED, ex);
        }
    }
}
