/*
 * Runs live updates for every package that the device-hygiene scanner's stapler and its
 * classifiers report, applies each downloaded patch, and reports one overall result to an
 * UpdateListener. startUpdate is the entry point: on a background thread it initialises once,
 * loads the package list and posts to a main-looper Handler. The Handler's startUpdates then
 * starts one LiveUpdate run per package and records each run in pendingQueue. Each run's
 * StateObserver callbacks move to new threads that, under the shared lock, apply or discard the
 * result, drain pendingQueue and add failures to failedPackages. The static delete helpers remove
 * each patch folder after it is used.
 */
package liveupdate;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.symantec.starmobile.stapler.ILiveUpdatePackage;
import com.symantec.starmobile.stapler.StaplerException;
import com.fenvarel.mvip.deviceHygiene.DeviceHygieneScanner;

import app.credential2.VipException;

import lombok.SneakyThrows;

import app.liveupdate.LiveUpdate;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class LiveUpdateManager {
    /**
     * Shared with the callback threads, which hold it while touching pendingQueue and
     * failedPackages.
     */
    private static final Object lock = new Object();
    /**
     * Lazily created by getInstance, so all callers share one manager and one set of packages,
     * queue and listener.
     */
    private static LiveUpdateManager instance;
    /**
     * Replaced on every startUpdate call; the callback threads read it when they report, so
     * results of runs still in flight go to the newest listener.
     */
    private UpdateListener callback;
    /**
     * Set by loadPackages on the startUpdate thread and read by startUpdates on the main thread;
     * handleMessage does nothing while it is null.
     */
    private List<UpdatePackage> packages;
    private HashMap<String, String> settings;
    private Context context;
    private DeviceHygieneScanner hygieneManager;
    /**
     * Holds packages whose LiveUpdate run has started but not yet called back; filled on the main
     * thread in startUpdates and drained by the callback threads.
     */
    private Deque<UpdatePackage> pendingQueue;
    /**
     * Packages whose run reported an error or whose stapler update threw; cleared at the start of
     * each later startUpdate.
     */
    private List<UpdatePackage> failedPackages;
    /**
     * Created last in init, so a non-null handler tells startUpdate that initialisation already
     * succeeded.
     */
    Handler handler;

    /**
     * Gives the anonymous callback runnables the same monitor that hasPendingUpdates uses.
     */
    static Object getLock() {
        return lock;
    }

    private LiveUpdateManager() {

    }

    /**
     * Synchronised so two threads calling it for the first time at once cannot create two
     * managers.
     */
    public static synchronized LiveUpdateManager getInstance() {
        if (instance == null) instance = new LiveUpdateManager();
        return instance;
    }

    /**
     * Any scanner or stapler failure is wrapped in VipException, so startUpdate reports it as
     * onUpdateFailure.
     */
    private void init(Context context) throws VipException {
        this.context = context;

        try {
            // Runs on the startUpdate background thread, so scanner and stapler setup never block
            // the main thread.
            hygieneManager = DeviceHygieneScanner.getInstance(context);
            if (hygieneManager.getStapler() == null) {
                hygieneManager.initStapler();
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new VipException(VipException.ErrorCode.E_DEVICE_HYGIENE_GENERAL_FAILED, e);
         }

        this.context = context;

        // Fresh collections are made only here, on the first successful init; later runs reuse
        // them after startUpdate clears them.
        failedPackages = new LinkedList<>();
        pendingQueue = new ArrayDeque<UpdatePackage>();
        createHandler();

    }

    private void createHandler() {
        // Bound to the main looper, so startUpdates and every LiveUpdate.start call run on the
        // main thread whichever thread sent the message; the message contents are ignored.
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (packages != null) {
                    startUpdates();
                }
                super.handleMessage(msg);
            }
        };
    }

    /**
     * Starts one LiveUpdate per loaded package, passing a registration map built from that
     * package's product, version, language and sequence number, with need_upgrade set to "true"
     * and the product name also used as the product id.
     */
    private void startUpdates() {
        HashMap<String, String> status = new HashMap<>();
        
        // In effect every run uses the default settings, since settings is only ever assigned from
        // defaultSettings.
        if (settings == null || !settings.isEmpty())
            settings = defaultSettings();
        // With no packages the listener hears success straight away and no callback thread is
        // started.
        if (packages.isEmpty()) {
            callback.onUpdateSuccess();
        }
        for (final UpdatePackage pkg : packages) {
            // One map is reused for every package; clearing it keeps one package's entries from
            // carrying over to the next.
            status.clear();
            // Queued before its run starts, so the callback that later removes it finds it there.
            pendingQueue.add(pkg);
            status.put("lu.registration.component_product_name", pkg.getPackage().getProduct());
            status.put("lu.registration.component_product_version", pkg.getPackage().getVersion());
            status.put("lu.registration.component_product_language", pkg.getPackage().getLanguage());
            status.put("lu.registration.component_product_id", pkg.getPackage().getProduct());
            status.put("lu.registration.component_need_upgrade", "true");
            status.put("lu.registration.component_sequence_number", Long.toString(pkg.getPackage().getSequenceNumber()));

            LiveUpdate liveUpdate = new LiveUpdate(context, status, settings);
            // The observer is tied to this pkg; both callbacks act on pkg rather than on their
            // updatePackage argument.
            liveUpdate.start(new StateObserver(pkg) {
                @Override
                public void onSuccess(UpdatePackage updatePackage, final String path) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            synchronized (LiveUpdateManager.getLock()) {
                                // An empty path means no component_finish_download status set a
                                // patch folder, for example when the component was already latest;
                                // the package then leaves the queue without counting as failed.
                                if (path != null && !path.isEmpty()) {
                                    pendingQueue.remove(pkg);
                                    final File file = new File(path);
                                    try {
                                        if (hygieneManager.getStapler() == null) {
                                            hygieneManager.initStapler();
                                        }

                                        // "stapler" marks packages loaded from the stapler's own
                                        // settings; any other name selects the classifier that
                                        // listed the package in loadPackages.
                                        if (pkg.getClassifierName().equalsIgnoreCase("stapler")){
                                            hygieneManager.getStapler().onLiveUpdate(pkg.getPackage(),file);

                                        }
                                        else{
                                            hygieneManager.getStapler().getClassifier(pkg.getClassifierName()).onLiveUpdate(pkg.getPackage(), file);
                                        }
                                    } catch (StaplerException e) {
                                        e.printStackTrace();
                                        failedPackages.add(pkg);
                                    } catch (VipException e) {
                                        e.printStackTrace();
                                        failedPackages.add(pkg);
                                    } finally {
                                        try {
                                            // The patch folder is removed whether or not applying
                                            // it threw; a failed delete is only printed and does
                                            // not mark the package failed.
                                            deleteRecursively(file);
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                } else {
                                    pendingQueue.remove(pkg);
                                }

                                // Whichever callback empties the queue reports the overall result
                                // once, on its own background thread. Only failures are added to
                                // failedPackages, so one failed package still gives
                                // onUpdateSuccess and two give onUpdateFailure.
                                if (pendingQueue.isEmpty()) {
                                    if (LiveUpdateManager.this.failedPackages != null
                                            && LiveUpdateManager.this.failedPackages.size() < 2) {
                                        LiveUpdateManager.this.callback.onUpdateSuccess();
                                    } else {
                                        LiveUpdateManager.this.callback.onUpdateFailure();
                                    }
                                }
                            }
                        }
                    }).start();
                }

                @Override
                public void onFailure(final UpdatePackage updatePackage, String failureStatus) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            synchronized (LiveUpdateManager.getLock()) {
                                pendingQueue.remove(pkg);
                                failedPackages.add(pkg);
                                if (pendingQueue.isEmpty()) {
                                    if (LiveUpdateManager.this.failedPackages != null
                                            && LiveUpdateManager.this.failedPackages.size() < 2) {
                                        LiveUpdateManager.this.callback.onUpdateSuccess();
                                    } else {
                                        LiveUpdateManager.this.callback.onUpdateFailure();
                                    }
                                }
                            }
                        }
                    }).start();
                }
            });
        }

    }

    /**
     * Directories go through deleteRecursively; for a plain file, a failed delete raises
     * FileNotFoundException if the file was already missing, otherwise IOException.
     */
    public static void deleteFile(File file) throws IOException {
        if (file.isDirectory()) deleteRecursively(file);
        else {
            boolean fileExisted = file.exists();
            boolean success = file.delete();
            if (success) return;
            if (!fileExisted) throw new FileNotFoundException("File does not exist: " + file);
            throw new IOException("Unable to delete file: " + file);
        }
    }

    /**
     * A missing directory counts as already deleted. Example: for dir holding a.txt and sub/b.txt,
     * deleteContents(dir) deletes a.txt, then deleteFile(sub) recurses to delete b.txt and then
     * sub, and finally dir itself is deleted.
     */
    public static void deleteRecursively(File directory) throws IOException {
        if (!directory.exists()) return;
        deleteContents(directory);
        if (!directory.delete()) throw new IOException("Unable to delete directory " + directory + ".");
    }

    /**
     * SneakyThrows lets this throw the checked IOException without declaring it. After a failure
     * it keeps deleting the remaining entries and rethrows only the last IOException it caught.
     */
    @SneakyThrows
    public static void deleteContents(File directory) {
        if (!directory.exists()) throw new IllegalArgumentException(directory + " does not exist");
        if (!directory.isDirectory()) throw new IllegalArgumentException(directory + " is not a directory");

        File[] files = directory.listFiles();
        if (files == null) throw new IOException("Failed to list contents of " + directory);

        IOException exception = null;
        for (File file : files) {
            try {
                deleteFile(file);
            } catch (IOException e) {
                exception = e;
            }
        }

        if (exception != null) throw exception;
    }

    /**
     * Builds a fresh map on each call: wifi_only, check_update_only and enable_roaming are
     * "false", internal_storage_only is "true", and the battery threshold level is "0.2".
     */
    private HashMap<String, String> defaultSettings() {
        HashMap<String, String> settings = new HashMap<>();
        settings.put("lu.settings.wifi_only", "false");
        settings.put("lu.settings.check_update_only", "false");
        settings.put("lu.settings.battery_threshold_level", "0.2");
        settings.put("lu.settings.enable_roaming", "false");
        settings.put("lu.settings.server_address", "https://liveupdate.example");
        settings.put("lu.settings.internal_storage_only", "true");
        return settings;
    }

    /**
     * Loads packages off the main thread, then posts to the handler to start the runs. Calls
     * initialise until an initialisation succeeds; later calls only reset the queue and the failure list.
     */
    public void startUpdate(final UpdateListener callback, final Context context) {
        this.callback = callback;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (handler == null) {
                        init(context);
                    } else {
                        if (pendingQueue != null) {
                            pendingQueue.clear();
                        }
                        if (failedPackages != null) {
                            failedPackages.clear();
                        }
                    }
                    // Runs off the main thread; if loading throws, the catch below reports
                    // onUpdateFailure and no message is posted.
                    packages = loadPackages();
                    // Hands control to handleMessage on the main thread, which calls startUpdates.
                    handler.sendEmptyMessage(0);
                } catch (Exception e) {
                    e.printStackTrace();
                    if (LiveUpdateManager.this.callback != null) {
                        LiveUpdateManager.this.callback.onUpdateFailure();
                    }
                }

            }
        }).start();
    }

    /**
     * Collects the stapler's own packages tagged "stapler", then each listed classifier's packages
     * tagged with that classifier's name. Any failure, StaplerException included, is rethrown as
     * VipException, undeclared because of SneakyThrows. hygieneManager must already be set by
     * init.
     */
    @SneakyThrows
    public List<UpdatePackage> loadPackages() {
        List<UpdatePackage> updatePackages = new ArrayList<UpdatePackage>();
        try {

            if (hygieneManager.getStapler() == null) {
                hygieneManager.initStapler();
            }
            @SuppressWarnings("unchecked")
            List<ILiveUpdatePackage> classifierList = (List<ILiveUpdatePackage>) hygieneManager.getStapler().getSetting("LiveUpdatePackages");

            if (classifierList.size()>0)
                for (ILiveUpdatePackage p : classifierList) {
                    updatePackages.add(new UpdatePackage(p, "stapler"));
                }

            for (String classifierName : hygieneManager.getStapler().listClassifiers(1)) {
                // Classifiers named AccessPoint or Ahoy, matched ignoring case, are never updated.
                if (classifierName.equalsIgnoreCase("AccessPoint") || classifierName.equalsIgnoreCase("Ahoy")) continue;

                @SuppressWarnings("unchecked")
                List<ILiveUpdatePackage> list = (List<ILiveUpdatePackage>) hygieneManager.getStapler().getClassifier(classifierName).getSetting("LiveUpdatePackages");
                if (0 == list.size()) {
                    continue;  // Skip classifier if no live update package
                } else if (list.size() > 0) {
                    for (ILiveUpdatePackage p : list) {
                        updatePackages.add(new UpdatePackage(p, classifierName));
                    }
                }
            }
        } catch (StaplerException e) {
            throw new VipException(VipException.ErrorCode.E_DEVICE_HYGIENE_GENERAL_FAILED, e);
        } catch (Exception e) {
            e.printStackTrace();
            throw new VipException(VipException.ErrorCode.E_DEVICE_HYGIENE_GENERAL_FAILED, e);
        }
        return updatePackages;
    }

    /**
     * Reads under the same lock as the callback threads; returns false before the first successful
     * init, while the queue is still null.
     */
    public boolean hasPendingUpdates() {
        synchronized (lock) {
            return pendingQueue != null && !pendingQueue.isEmpty();
        }
    }
}
