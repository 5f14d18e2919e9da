/*
 * Performs one update attempt on the worker looper. run() first calls prepare(), which checks the
 * battery, the network and the wifi and roaming rules, then creates a working folder. If those
 * checks pass, doUpdate() has the PatchDownloader check for the patch and fetch it into that
 * folder. Every outcome becomes a HashMap sent to the ObserverHandler as message 1 for status or 2
 * for progress. Every path, including a failed prepare(), ends with finish(), which sends 100%
 * progress and a completion status. As its last step, run() posts onStopRequested to the main
 * looper so LiveUpdate can return to IDLE. Settings are string values, and defaults apply when a
 * key is missing.
 */
package app.liveupdate;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import util.IoUtils;
import logging.Logger;
import network.NetworkUtils;

import java.io.File;
import java.util.HashMap;

/**
 * This class performs one complete check and download task in a
 * separate thread from the GUI. Progress and status callbacks are signalled to the main GUI
 * via a {@link LiveUpdate.ObserverHandler} object.
 *
 */
final class UpdateWorker implements Runnable {

    /** Reference to the application context */
    private Context context;

    /** Stores the component being worked on */
    private HashMap<String, String> component;

    /** Handler for asynchronous callbacks to gui thread */
    private LiveUpdate.ObserverHandler uiHandler;

    /** Obj to indicate whether to stop processing the update */
    private AbortChecker cancelCheck;

    /** Object responsible for downloading component */
    private PatchDownloader downloader;

    /** Unique directory generated for this download attempt */
    private String patchFolder;

    /** Live update settings configuration */
    private HashMap<String, String> settings;

    /** Working folder on internal storage */
    private final String tempDir;

    /**
     * Constructor.
     */
    UpdateWorker(Context context, HashMap<String, String> component,
                 LiveUpdate.ObserverHandler handler, AbortChecker cancelCheck,
                 HashMap<String, String> settings) {
        // The internal working root ends with a separator, so createTempFolder can append the
        // sequence digit directly. createTempFolder also compares paths against this exact string
        // to decide which volume to measure.
        tempDir = context.getFilesDir().getAbsoluteFile()
                + File.separator
                + "examplecorp_update_temp" + File.separator;

        // init runs inside the constructor, so the downloader is built on the main thread during
        // LiveUpdate.start, not on the worker thread.
        init(context, component, handler, cancelCheck, settings);
    }

    // API 18+ variant of getAvailableBlocks()
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private long getAvailableBlocksCompat(final StatFs fs) {
        // Called only when SDK_INT is at least JELLY_BEAN_MR2. The long-returning getter avoids
        // the int range limit of the older getter on large volumes.
        return fs.getAvailableBlocksLong();
    }

    // API 18+ variant of getBlockSize()
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private long getBlockSizeCompat(final StatFs fs) {
        // Same API guard as getAvailableBlocksCompat; the long value keeps the product in
        // getFreeSpaceMb in long arithmetic.
        return fs.getBlockSizeLong();
    }

    /**
     * Returns the number of megabytes (MB) of space left in the filesystem containing the
     * given {@code f}.
     *
     * @return the number of MB left in the filesystem containing {@code f}, or 0 if it
     *     does not exist or cannot be queried.
     */
    private long getFreeSpaceMb(final File f) {
        final long size;

        // A missing directory reports 0 MB, which createTempFolder treats as too little space.
        if ((f == null) || !f.exists()) {
            // File does not exist
            return 0;
        }

        StatFs fs;
        try {
            // StatFs throws IllegalArgumentException for a path it cannot query; that case also
            // yields 0.
            fs = new StatFs(f.getPath());
        } catch (final IllegalArgumentException e) {
            return 0;
        }

        final long blockSize;
        // Devices below API 18 use the older int getters, which are converted to long here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            blockSize = fs.getBlockSize();
        } else {
            blockSize = this.getBlockSizeCompat(fs);
        }

        final long availableBlocks;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            availableBlocks = fs.getAvailableBlocks();
        } else {
            availableBlocks = this.getAvailableBlocksCompat(fs);
        }

        // Example: 5000 available blocks of 4096 bytes is 20,480,000 bytes. Integer division by
        // 1024 twice gives 19 MB, rounded down.
        final long freeDataBytes = availableBlocks * blockSize;
        size = freeDataBytes / 1024L / 1024L;

        return size;
    }

    /**
     * Create a temporary subdirectory within a specified target folder.
     * The folder name uses a round robin sequence (0 - 9) stored in the preferences,
     * so names are reused periodically.
     *
     * @param folder Target directory where temporary folders should be created.
     * @return path of the temporary folder that was created. If creation failed,
     *     null will be returned.
     */
    private String createTempFolder(String folder) {
        // A null folder comes from getExternalTempPath when external storage is unavailable, and
        // returning null lets the caller fall back to internal storage.
        if (folder == null) {
            return null;
        }

        // The volume to measure is chosen by matching the path against the two known roots. Any
        // other path would skip both space checks.
        if (TextUtils.equals(folder, getExternalTempPath())) {
            // Check SD card free space
            final long externalFreeSpace = getFreeSpaceMb(this.context.getExternalFilesDir(null));
            // Anything under 20 MB fails, so the 19 MB example in getFreeSpaceMb would be rejected
            // here.
            if (externalFreeSpace < 20L) {
                return null;
            }
        }

        if (TextUtils.equals(folder, tempDir)) {
            // Check internal memory free space
            final long internalFreeSpace = getFreeSpaceMb(Environment.getDataDirectory());
            // The same 20 MB floor applies, measured on the data partition.
            if (internalFreeSpace < 20L) {
                return null;
            }
        }

        // The sequence lives in default shared preferences, so it persists across runs and is
        // shared by both storage roots.
        int sequence = PreferenceManager
                .getDefaultSharedPreferences(context)
                .getInt("preference_int_value_folder_sequence", 0);
        // Example: a stored 9 gives (9 + 1) % 10 = 0, so folder 0 is reused. A fresh install
        // starts at folder 1, because the default 0 is incremented before use.
        sequence = (sequence + 1) % 10;
        // commit() writes synchronously, which this method does on the worker thread; the next run
        // then reads the updated value.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putInt("preference_int_value_folder_sequence", sequence).commit();

        folder = folder + sequence + File.separator;

        File dir = new File(folder);
        // A reused name may still hold files from an earlier run. They are deleted before mkdirs,
        // so the new download starts in an empty folder.
        if (dir.exists()) {
            IoUtils.delete(dir.getAbsolutePath());
        }

        // mkdirs returns false if the directory could not be created, including when it still
        // exists after the deletion above; null then signals failure.
        boolean createSuccess = dir.mkdirs();
        return createSuccess ? folder : null;
    }

    /**
     * Output progress from downloading file
     *
     * @param percent Number between 0 - 100 indicating how much has been completed.
     * @param statusKey Status key to report
     */
    private void sendProgress(final int percent, final String statusKey) {
        // what 2 routes this message to the progress case in ObserverHandler.
        Message progressMsg = uiHandler.obtainMessage(2);
        HashMap<String, String> map = new HashMap<String, String>();

        map.put("lu.observer.component_status", statusKey);
        map.put("lu.observer.component_progress_percent", String.valueOf(percent));
        // Progress and status maps both arrive through onStatus; this entry is how the observer
        // tells them apart.
        map.put("lu.observer.liveupdate_state_type", "lu.observer.liveupdate_state_type_progress");

        Bundle bundle = new Bundle();
        // The map travels as a Serializable under the key that ObserverHandler reads back.
        bundle.putSerializable("lu.status.report.hashmap", map);
        progressMsg.setData(bundle);
        uiHandler.sendMessage(progressMsg);
    }

    /**
     * Initialize variables for first use
     */
    private void init(final Context context,
                      final HashMap<String, String> component,
                      final LiveUpdate.ObserverHandler uiHandler,
                      final AbortChecker cancelCheck,
                      final HashMap<String, String> settings) {
        // Security defaults to true when the key is missing. If the key is present,
        // Boolean.parseBoolean accepts only true in any letter case, so a value such as yes turns
        // security off.
        final String enableSettings = settings.get("lu.settings.enable_security");

        boolean sec = true;

        if (enableSettings != null) {
            sec = Boolean.parseBoolean(enableSettings);
        }

        this.context = context;
        this.component = component;
        this.uiHandler = uiHandler;
        this.settings = settings;
        this.cancelCheck = cancelCheck;

        // The downloader receives the same UI handler and abort checker that this worker uses.
        downloader = new PatchDownloader(sec);
        downloader.setProgressHandler(uiHandler);
        downloader.setAbortChecker(cancelCheck);
    }

    /**
     * Output status from downloading file
     *
     * @param statusKey      Status key to report
     * @param componentInfo Hashmap object containing information about the component
     */
    private void sendStatus(String statusKey, HashMap<String, String> componentInfo) {
        // what 1 routes this message to the status case in ObserverHandler.
        Message statusMsg = uiHandler.obtainMessage(1);

        Bundle bundle = new Bundle();

        HashMap<String, String> map;
        // The caller's map is copied, so the status keys added below do not leak into tempMap,
        // which doUpdate refills and sends again.
        if (componentInfo == null) {
            map = new HashMap<String, String>();
        } else {
            map = new HashMap<String, String>(componentInfo);
        }

        map.put("lu.observer.component_status", statusKey);
        map.put("lu.observer.liveupdate_state_type", "lu.observer.liveupdate_state_type_status");

        bundle.putSerializable("lu.status.report.hashmap", map);
        statusMsg.setData(bundle);
        uiHandler.sendMessage(statusMsg);
    }

    /**
     * Fill up the component attributes into the value provided.
     *
     * @param componentInfo Map object to store values within
     */
    private void fillComponentInfo(HashMap<String, String> componentInfo) {
        // Clearing first drops keys from earlier sends, such as the patch folder or an error
        // message, before the map is reused.
        componentInfo.clear();

        // A missing description key is stored with a null value.
        componentInfo.put("lu.observer.component_description",
                component.get("lu.registration.component_product_description"));
        componentInfo.put("lu.observer.component_version",
                component.get("lu.registration.component_product_version"));
    }

    /**
     * Checks whether battery level and network state are suitable for downloading and
     * creates the working folder. Sends an error status if any check fails.
     *
     * @return true if the update can proceed, false otherwise.
     */
    private boolean prepare() {
        // statusKey stays null while every check passes. The first failure sets it, and the
        // nesting below skips all later checks.
        String statusKey = null;

        // Check battery
        if (isBatteryLow()) {
            // Battery is checked first, so a low battery is reported even when there is also no
            // network.
            statusKey = "lu.observer.status.error_battery_too_low";
        } else {
            // Check network
            boolean wifiOnly;
            // A missing wifi_only key means wifi is required. A present value counts as true only
            // if parseBoolean reads it as true.
            String strWifiOnly = settings.get("lu.settings.wifi_only");
            // if no value is supplied from the main app, then wifi is enforced by default
            wifiOnly = (strWifiOnly == null) ? true : Boolean.parseBoolean(settings.get("lu.settings.wifi_only"));

            boolean allowRoaming = false;
            String strAllowRoaming = settings.get("lu.settings.enable_roaming");
            // if no value is supplied from the main app, then roaming is blocked by default
            allowRoaming = (strAllowRoaming == null) ? false : Boolean.parseBoolean(strAllowRoaming);

            // With no network at all, the run fails before the wifi and roaming rules are
            // consulted.
            if (NetworkUtils.isNetworkAvailable(context, false) == false) {
                statusKey = "lu.observer.status.error_network_not_available";
            } else {
                // Wifi-only and roaming restrictions only apply when not on wifi
                if (NetworkUtils.getNetworkType(context) != ConnectivityManager.TYPE_WIFI) {
                    // Example: on mobile data with no settings, wifiOnly is true, so the run fails
                    // with error_wifi_off. With wifi_only set to false and roaming left at its
                    // default of false, it fails only while the device is roaming.
                    if (wifiOnly == true) {
                        statusKey = "lu.observer.status.error_wifi_off";
                    } else if (
                        (allowRoaming == false) &&
                        (NetworkUtils.isRoaming(context) == true)
                        ) {
                        statusKey = "lu.observer.status.error_network_roaming";
                    }
                }

                // The working folder is created only after all device checks pass, so a failed
                // check leaves storage unchanged.
                if (statusKey == null) {
                    // Create folder
                    patchFolder = createWorkingFolder();
                    if (patchFolder == null) {
                        statusKey = "lu.observer.status.error_create_folder";
                    }
                }
            }
        }

        // The failure status carries no component info, and run() then calls finish(null).
        if (statusKey != null) {
            // Something failed, send error and off we go...

            sendStatusMessage(statusKey);
            return false;
        }

        return true;
    }

    /**
     * A true result here means doUpdate handles the code in its switch rather than sending the
     * generic download-exception status. Most of the listed EES codes end up in that switch's
     * default branch.
     */
    private boolean isSuccessful(UpdateResult result) {
        return

            (result == UpdateResult.OK) ||
            (result == UpdateResult.HAS_UPDATE) ||
            (result == UpdateResult.EES_NO_UPDATE) ||
            (result == UpdateResult.EES_TRI_FILE_NOT_FOUND) ||
            (result == UpdateResult.EES_INVALID_TRI_FILE) ||
            (result == UpdateResult.EES_CONTENT_FILE_NOT_FOUND) ||
            (result == UpdateResult.EES_UNZIP_READ_FAILURE) ||
            (result == UpdateResult.EES_UNABLE_TO_UNZIP_TRI_FILE) ||
            (result == UpdateResult.EES_UNTRUSTED_TRI) ||
            (result == UpdateResult.EES_UNTRUSTED_GUARD) ||
            (result == UpdateResult.EES_CONNECT_FAILURE) ||
            (result == UpdateResult.EES_UNTRUSTED_PACKAGE);
    }

    /**
     * Handles the download step for a component to perform the actual update. The patch
     * is stored in the working folder created by {@link #prepare()}, and the result is
     * reported to the observer.
     */
    private void doUpdate() {
        HashMap<String, String> tempMap = new HashMap<String, String>();
        try {
            // Resolved before the need_upgrade check, although only checkAndUpdate uses it.
            final String serverUrl = getServerUrl();
            // The downloader receives offset 10 and span 80. This method sends 90 after a
            // successful check or download, and finish sends 100.
            downloader.setProgressOffset(10);
            downloader.setProgressSpan(80);

            String productId = component.get("lu.registration.component_product_id");

            // Check to see if a download actually needs to occur
            if (Boolean.parseBoolean(component.get("lu.registration.component_need_upgrade")) == false) {
                // Reached when need_upgrade is missing or anything other than true, so a download
                // happens only when the caller sets the flag explicitly.
                fillComponentInfo(tempMap);
                sendStatus("lu.observer.status.component_no_need_upgrade", tempMap);
                finish(tempMap);
                return;
            }

            UpdateResult errCode = downloader.checkAndUpdate(component, serverUrl, patchFolder, settings);
            // Cancellation is checked only after checkAndUpdate returns, so a cancelled run still
            // waits for the downloader to finish.
            final boolean isCancelled = isCancelled();
            if (isCancelled == true) {
                fillComponentInfo(tempMap);
                sendStatus("lu.observer.status.liveupdate_cancelled", tempMap);
                finish(tempMap);
                // Remove whatever has been downloaded so far
                IoUtils.delete(patchFolder);
                return;
            }
            // Read before the result checks so the success branches can report it. A null sequence
            // is sent as the text null, via String.valueOf.
            Long seq = downloader.getSequenceNumber();

            // UI notifications...
            if (!isSuccessful(errCode)) {
                // Codes outside isSuccessful get only a generic download-exception status; the
                // error code itself is not put in the map.
                Logger.d("LiveUpdateWorker", productId + " Download exception!");

                fillComponentInfo(tempMap);
                sendStatus("lu.observer.status.error_download_exception", tempMap);
                finish(tempMap);
                return;
            }

            switch (errCode) {

                case EES_CONNECT_FAILURE:
                    // The connection-failure status carries no component info, and this branch
                    // calls finish itself and returns, skipping the shared finish below.
                    sendStatusMessage("lu.observer.status.error_connect_server_fail");
                    fillComponentInfo(tempMap);
                    finish(tempMap);
                    return;

                case EES_NO_UPDATE:
                    fillComponentInfo(tempMap);
                    // An already-current component reports its sequence number but no patch
                    // folder.
                    tempMap.put("lu.observer.component_sequence_number", String.valueOf(seq));
                    sendStatus("lu.observer.status.component_already_latest", tempMap);
                    break;

                case HAS_UPDATE:
                    fillComponentInfo(tempMap);
                    tempMap.put("lu.observer.component_patch_folder", patchFolder);
                    // Only the HAS_UPDATE and OK branches report the patch folder and whether it
                    // lies under the external temp path.
                    tempMap.put("lu.observer.component_sequence_number", String.valueOf(seq));
                    tempMap.put("lu.observer.component_patch_folder_on_sdcard",
                            String.valueOf(isPatchOnSdcard()));

                    sendStatus("lu.observer.status.component_has_update", tempMap);
                    // The 90% progress follows the status message; finish then sends 100%.
                    sendProgress(90, "lu.observer.status.component_has_update");
                    break;

                case OK:
                    fillComponentInfo(tempMap);
                    tempMap.put("lu.observer.component_patch_folder", patchFolder);
                    tempMap.put("lu.observer.component_sequence_number", String.valueOf(seq));
                    tempMap.put("lu.observer.component_patch_folder_on_sdcard",
                            String.valueOf(isPatchOnSdcard()));

                    sendStatus("lu.observer.status.component_finish_download", tempMap);
                    sendProgress(90, "lu.observer.status.component_finish_download");
                    break;

                default:
                    fillComponentInfo(tempMap);
                    // The enum name is sent both as the error message and as the state code.
                    tempMap.put("lu.observer.component_error_message", errCode.toString());
                    tempMap.put("lu.observer.component_return_state_code", errCode.toString());

                    sendStatus("lu.observer.status.error_component_while_update", tempMap);
                    break;
            }

            // The map is refilled because the branches above added extra keys, so the completion
            // status carries only description and version.
            fillComponentInfo(tempMap);
            finish(tempMap);

        } catch (LiveUpdateException e) {
            // Only LiveUpdateException is caught here. Its text reaches the observer in the
            // error-message entry.
            Logger.d("LiveUpdateWorker",
                "Exception occurred while executing LiveUpdate: " + e.getMessage()
            );

            fillComponentInfo(tempMap);
            tempMap.put("lu.observer.component_error_message", e.toString());
            sendStatus("lu.observer.status.error_lu_exception", tempMap);

            // Refilled so the completion status does not repeat the error message.
            fillComponentInfo(tempMap);
            finish(tempMap);
        }
    }

    /**
     * Sends a status notification to the gui handler without component information.
     *
     * @param status Status key to send directly to the gui handler
     */
    private void sendStatusMessage(final String status) {
        sendStatus(status, null);
    }

    /**
     * Logic to send a notification to the gui handler with the done event.
     *
     * @param componentInfo Status of the component
     */
    private void finish(final HashMap<String, String> componentInfo) {
        // Send progress complete, then send status
        sendProgress(100, "lu.observer.status.liveupdate_complete");
        if (componentInfo != null) {
            sendStatus("lu.observer.status.liveupdate_complete", componentInfo);
        } else {
            sendStatus("lu.observer.status.liveupdate_complete", null);
        }
    }

    /**
     * Determine where to create the working temporary folder for the LiveUpdate downloading process.
     * By default the external files directory is tried first, falling back to internal storage.
     *
     * @return path of the created folder, or null if it could not be created.
     */
    private String createWorkingFolder() {
        // check if the internal/external folder to use in creating the working directory
        final String internalStorageOnly = settings.get("lu.settings.internal_storage_only");
        // Defaults to false, so external storage is tried first unless the setting parses as true.
        final boolean isInternalStorageOnly = (internalStorageOnly == null) ? false : Boolean.parseBoolean(internalStorageOnly);

        String workingFolder;
        if (isInternalStorageOnly == true) {
            // -----------------------------------------------------------------------------------
            // Create temp folder on internal storage ONLY
            // -----------------------------------------------------------------------------------
            workingFolder = createTempFolder(tempDir);
            // With internal-only storage there is no fallback; null makes prepare() report
            // error_create_folder.
            if (workingFolder == null) {
                Logger.d("LiveUpdateWorker",
                    "Create private LiveUpdate temp folder on internal storage failed!"
                );
                return null;
            }
        } else {
            // -----------------------------------------------------------------------------------
            // Create temp folder on SD card or internal storage
            // -----------------------------------------------------------------------------------
            // Trying to create the temp folder on SD card at first
            workingFolder = createTempFolder(getExternalTempPath());
            // A null here covers missing external storage, less than 20 MB free, or a failed
            // mkdirs; internal storage is tried next.
            if (workingFolder == null) {
                // Create temp folder on sdcard failed? try to create on the internal storage
                Logger
                    .d("LiveUpdateWorker",
                        "Create private LiveUpdate temp folder" +
                        " on SDCard failed! try to create on internal storage"
                    );

                // The same internal root that the internal-only branch uses, with its own 20 MB
                // check.
                workingFolder = createTempFolder(tempDir);
                if (workingFolder == null) {
                    Logger.d("LiveUpdateWorker",
                        "Create private LiveUpdate temp folder on external storage failed!"
                    );
                    return null;
                }
            }
        }
        return workingFolder;
    }

    /**
     * Calculate where to store a temporary directory for workup by the LiveUpdate process routines.
     *
     * @return Temporary directory path to use for the current execution or null if the external
     *     data directory could not be found, such as if the external storage is not mounted.
     */
    private String getExternalTempPath() {
        // getExternalFilesDir(null) returns null when shared storage is unavailable, and this
        // method then returns null.
        final File dir = this.context.getExternalFilesDir(null);

        String externalTempFolderPath = null;
        if (dir != null) {
            // Uses the same folder name as tempDir, under the app's external files directory.
            // isPatchOnSdcard relies on this path as a prefix.
            externalTempFolderPath = dir.getAbsolutePath() + File.separator + "examplecorp_update_temp" + File.separator;
        }

        return externalTempFolderPath;
    }

    /**
     * Determine the server address to use for downloading requests, either supplied in the
     * settings or the default value.
     *
     * @return Base address to use for making requests, always ending with '/'.
     */
    private String getServerUrl() {
        String serverAddress = settings.get("lu.settings.server_address");
        // A missing or empty address falls back to the built-in default.
        if (serverAddress == null || serverAddress.length() == 0) {
            serverAddress = "http://liveupdate.examplecorp.example/";
        }

        // ------------------------------------------------------------
        // Ensure server address ends with '/'
        // ------------------------------------------------------------

        if (serverAddress.endsWith("/") == false) {
            // Example: an address ending in /lu becomes /lu/, while one that already ends with a
            // slash is unchanged.
            serverAddress += "/";
        }
        return serverAddress;
    }

    /**
     * Determine if the current battery level is too low in order to being downloading
     *
     * @return true if low battery, false otherwise.
     */
    private boolean isBatteryLow() {
        // With a null receiver, registerReceiver returns the sticky battery broadcast without
        // registering anything.
        final Intent batteryIntent = context.registerReceiver(
                null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        if (batteryIntent != null) {
            final int plugged = batteryIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
            // Any nonzero plugged value counts as charging, and a charging device is never treated
            // as low.
            final boolean isCharging = (plugged != 0);

            // Not charging?
            if (isCharging == false) {
                // Get battery level percentage
                final int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                final int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                // Example: level 15 on scale 100 gives 0.15. That is below the default 0.2, so
                // prepare() fails with error_battery_too_low.
                final float batteryLevel = level / (float)scale;

                // Determine battery threshold value
                float batteryThresholdLevel = 0.2F;

                final String levelValue = settings.get("lu.settings.battery_threshold_level");
                if (levelValue != null) {
                    try {
                        // The setting is a fraction on the same scale as batteryLevel, for example
                        // 0.1 for ten percent. Text that does not parse keeps 0.2.
                        batteryThresholdLevel = Float.parseFloat(levelValue);
                    } catch (final NumberFormatException e) {
                        Logger.d("LiveUpdateWorker", "Error in getting battery threshold"
                                + " value. Let's use default value. Exception: " + e.getMessage());
                    }
                }

                // Determine if battery level is too low
                if (batteryLevel < batteryThresholdLevel) {
                    // Not charging and battery level is too low below a threshold value?
                    return true;
                }
            }
        }

        // Without a battery intent, the check passes.
        return false;
    }

    /**
     * Determine if the current worker thread should stop processing updates.
     *
     * @return true if should stop (was cancelled), false otherwise.
     */
    private boolean isCancelled() {
        // Polls the CancelControl that LiveUpdate shares with every run.
        return cancelCheck.isCancelled();
    }

    /**
     * Determine if the latest patch folder indicate it's saved on sdcard
     * @return the determination
     */
    private boolean isPatchOnSdcard() {
        final String externalPath = getExternalTempPath();

        // Prefix match against the current external temp path. The result is false when either
        // path is null, so internal folders report false.
        return !(patchFolder == null || externalPath == null) &&
               patchFolder.startsWith(externalPath);
    }

    @Override
    public void run() {
        // When prepare() returns false, it has already sent its error status.
        if (this.prepare() == true) {
            // Do actual update work
            doUpdate();
        } else {
            // Preconditions failed, report completion
            finish(null);
        }
        // Posted to the main looper after every message above, so the observer receives all
        // statuses before LiveUpdate returns to IDLE. This must remain the last step, or a
        // following start() could begin while this worker is still sending.
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                cancelCheck.onStopRequested();
            }
        });
    }

    /**
     * Implemented by LiveUpdate.CancelControl. isCancelled is polled from the worker thread, and
     * onStopRequested runs on the main thread.
     */
    interface AbortChecker {
        boolean isCancelled();

        void onStopRequested();
    }
}
