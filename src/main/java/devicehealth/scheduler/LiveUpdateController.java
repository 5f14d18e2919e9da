/*
 * Gates and runs a live content update, then starts a malware scan and keeps the background scan
 * job scheduled. The constructor validates and stores the account and device ids in the shared
 * preferences and schedules the job if scanning is enabled. startLiveUpdate checks the elapsed
 * interval, network quality, the scan flags and pending updates before handing itself to
 * LiveUpdateManager as the UpdateListener. The success and failure callbacks then start the scan
 * on a new thread and forward to the caller's listener. A successful update stores
 * LastLiveUpdateTime, which the next startLiveUpdate compares against the interval.
 */
package devicehealth.scheduler;

import android.content.Context;

import app.credential2.VipException;

import liveupdate.UpdateListener;

import com.fenvarel.mvip.deviceHygiene.DeviceHygieneScanner;
import com.fenvarel.mvip.deviceHygiene.malware.MalwareStatus;

import scan.ScanCallback;

public class LiveUpdateController implements UpdateListener{
    liveupdate.LiveUpdateManager updateManager;
    private UpdateListener listener;
    Context context;
    DeviceHygieneScanner hygieneManager;
    /**
     * Reset to null by startLiveUpdate, so the scan started after an update runs with a no-op
     * callback.
     */
    private ScanCallback updateCallback;

    public LiveUpdateController(Context context, String accountId, String deviceId) throws VipException {
        this.context = context;
        hygieneManager = DeviceHygieneScanner.getInstance(context);

        // Each id must be 1 to 20 characters; the account id is stored before the device id is
        // checked, so a bad device id still leaves the new account id saved.
        if (accountId == null || accountId.length() <= 0 || accountId.length() >= 21)
            throw new VipException(VipException.ErrorCode.E_GENERAL_PARAMETER_INVALID);
        HealthUtils.putPrefString(context, "accountID", accountId);


        if (deviceId == null || deviceId.length() <= 0 || deviceId.length() >= 21)
            throw new VipException(VipException.ErrorCode.E_GENERAL_PARAMETER_INVALID);
        HealthUtils.putPrefString(context, "deviceID", deviceId);

        // Scheduling failures are only printed, so construction succeeds even if the job cannot be
        // scheduled.
        try {
            if (isMalwareScanEnabled(context) && !HealthUtils.isMalwareJobScheduled(context)) {
                HealthUtils.scheduleMalwareJob(context);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Scanning counts as enabled only when EnableMalwareScan is true and DisableMalwareScan is
     * false; with neither key stored it is disabled.
     */
    private boolean isMalwareScanEnabled(Context context) {
        return  HealthUtils.getPrefBoolean(context, "EnableMalwareScan") && !HealthUtils.getPrefBoolean(context, "DisableMalwareScan");
    }

    @Override
    public void onUpdateSuccess() {
        // Recording the time here, and not on failure, means a failed update can be retried at
        // once while a successful one waits a full interval.
        HealthUtils.putPrefLong(context, "LastLiveUpdateTime", System.currentTimeMillis());

        enableMalwareScanAsync(updateCallback, context);
        if (listener != null)
        {
            listener.onUpdateSuccess();
        }
    }

    @Override
    public void onUpdateFailure() {
        // The scan is started even when the update fails, so the device is still scanned with
        // whatever definitions it has.
        enableMalwareScanAsync(updateCallback, context);
        if (listener != null)
        {
            listener.onUpdateFailure();
        }

    }

    public void startLiveUpdate(UpdateListener listener) {
        updateCallback = null;
        // No update unless the interval has elapsed and getNetworkQuality rates 2, i.e. connected
        // on a scoring network with adequate battery.
        if (!HealthUtils.isIntervalElapsed(context, "LastLiveUpdateTime", HealthUtils.getLiveUpdateInterval(context)) ||
                HealthUtils.getNetworkQuality(context) != 2) {
            if (listener == null)
                return;
            else
                listener.onUpdateFailure();
            return;
        }
        if (!isMalwareScanEnabled(context)) {
            if (listener == null)
                return;
            else
                listener.onUpdateFailure();
            return;
        }

        updateManager = liveupdate.LiveUpdateManager.getInstance();

        // A pending update is reported as a failure to the caller instead of starting a second
        // one.
        if (updateManager.hasPendingUpdates()) {
            if (listener == null)
            {
                return;
            }else
            {
                listener.onUpdateFailure();
                return;

            }

        }
        // The listener field is replaced only when an update actually starts; early returns leave
        // any earlier listener in place.
        this.listener = listener;

        updateManager.startUpdate(this ,context);
    }

    /**
     * Each call starts a new thread that lazily initialises the scanner, rescans apps, then
     * ensures the scan job is pending.
     */
    public void enableMalwareScanAsync(ScanCallback callback,final Context context) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    try {
                        // initStapler must run before onAppsChanged; a failure in either reaches
                        // the callback as ENABLE_FAILED, or is dropped when no callback was given.
                        if (hygieneManager.getStapler() == null)
                            hygieneManager.initStapler();
                        hygieneManager.onAppsChanged(callback);
                    } catch (VipException e) {
                        callback.onResult(MalwareStatus.ENABLE_FAILED, e);
                    }
                } else {
                    try {
                        if (hygieneManager.getStapler() == null)
                            hygieneManager.initStapler();
                        hygieneManager.onAppsChanged(new ScanCallback() {

                            @Override
                            public void onResult(MalwareStatus malwareStatus, VipException e) {

                            }
                        });
                    } catch (VipException e) {

                    }
                }
                // Re-checked after the scan so that the periodic job remains pending even if it
                // had been consumed or never scheduled.
                if (!HealthUtils.isMalwareJobScheduled(LiveUpdateController.this.context))
                    HealthUtils.scheduleMalwareJob(context);
            }
        }).start();
    }
}
