/*
 * Static helpers around one private preferences file, "DeviceHealthData", plus device-condition
 * checks and scheduling of a single background scan job. Every preference getter and setter is
 * synchronized on the class, and each write commits synchronously, so calls to these helpers don't
 * interleave their edits. getNetworkQuality combines the active network type with getBatteryScore
 * into a 0 to 2 rating, while isIntervalElapsed and getLiveUpdateInterval read stored values to
 * decide timing. isMalwareJobScheduled and scheduleMalwareJob share job id 999, and the job's
 * delay is read from getLiveUpdateInterval only when the job is scheduled.
 */
package devicehealth.scheduler;

import android.annotation.TargetApi;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;

import com.fenvarel.mvip.deviceHygiene.ScanScheduleService;

import java.util.List;

import org.json.JSONArray;

public class HealthUtils {

    /**
     * A missing key reads as false, so a flag that was never stored behaves like one explicitly
     * turned off.
     */
    public static synchronized Boolean getPrefBoolean(Context context, String key) {
        SharedPreferences preferences = context.getSharedPreferences(
                "DeviceHealthData", Context.MODE_PRIVATE);
        return preferences.getBoolean(key, false);

    }

    public static synchronized void putPrefString(Context context, String key,
                                                  String value) {
        SharedPreferences preferences = context.getSharedPreferences(
                "DeviceHealthData", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, value);
        // commit() writes synchronously, so a value stored here can be read back by the next
        // getter call.
        editor.commit();
    }

    public static synchronized void putPrefJsonArray(Context context, String key,
                                                     JSONArray value) {
        SharedPreferences preferences = context.getSharedPreferences(
                "DeviceHealthData", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        // A null array deletes the key rather than storing "null", so getPrefJsonArray then
        // returns null for it.
        if (value == null) {
            editor.remove(key);
        } else {
            editor.putString(key, value.toString());
        }
        editor.commit();
    }

    /**
     * Rates the current network and battery state.
     *
     * @return 0, 1 or 2 for poor, average and good respectively
     */
    public static int getNetworkQuality(Context context) {
        // The result is 0 when offline, otherwise the lower of a network-type score and the
        // battery score.
        ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();

        // A missing, disconnected or unavailable network short-circuits to 0 without consulting
        // the battery.
        if (activeNetwork != null && activeNetwork.isConnected() && activeNetwork.isAvailable()) {
            int batteryScore = getBatteryScore(context);
            int networkType = activeNetwork.getType();
            int returnValue;
            // Each listed connection type scores 2; any other type scores 0 and so forces the
            // final result to 0.
            switch (networkType) {
                case ConnectivityManager.TYPE_MOBILE:
                case ConnectivityManager.TYPE_WIFI:
                case ConnectivityManager.TYPE_MOBILE_DUN:
                case ConnectivityManager.TYPE_VPN:
                case ConnectivityManager.TYPE_WIMAX:
                case ConnectivityManager.TYPE_BLUETOOTH:
                case ConnectivityManager.TYPE_ETHERNET:
                    returnValue = 2;
                    break;
                default:
                    returnValue = 0;
                    break;
            }
            // For example, Wi-Fi (2) with the battery at 15% and not charging (1) gives min(2, 1)
            // = 1; the result is 1 only in this low-battery case.
            return Math.min(returnValue, batteryScore);
        }
        return 0;
    }

    public static synchronized void putPrefLong(Context context, String key, long value) {
        SharedPreferences preferences = context.getSharedPreferences(
                "DeviceHealthData", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(key, value);
        editor.commit();
    }

    /**
     * Returns 2 on Wi-Fi and 0 otherwise, on the same 0/2 scale getNetworkQuality uses, instead of
     * a boolean.
     */
    public static int isOnWifi(Context context) {
        boolean onWifi = false;
        ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();

        if (activeNetwork != null && activeNetwork.isConnected() && activeNetwork.isAvailable()) {
            onWifi = activeNetwork.getType() == ConnectivityManager.TYPE_WIFI;
        }
        return onWifi ? 2 : 0;
    }

    /**
     * Returns null both when the key is absent and when the stored text cannot be parsed, because
     * the parse exception is swallowed.
     */
    public static synchronized JSONArray getPrefJsonArray(Context context, String key) {
        JSONArray jsonArray = null;
        String jsonAsString;
        SharedPreferences preferences = context.getSharedPreferences(
                "DeviceHealthData", Context.MODE_PRIVATE);
        jsonAsString = preferences.getString(key, null);

        if (jsonAsString != null) {
            try {
                jsonArray = new JSONArray(jsonAsString);
            } catch (Exception e) {
            }
        }

        return jsonArray;
    }



    /**
     * Returns 2 unless the battery is at or below 20% and not charging, in which case it returns
     * 1.
     */
    private static int getBatteryScore(Context context) {
        // Registering a null receiver only fetches the last sticky battery broadcast without
        // subscribing; if none exists, the battery is treated as fine.
        Intent intent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (intent == null)
            return 2;
        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

        // Integer percentage, e.g. level 15 of scale 100 gives 15, which is not above 20, so the
        // charging status decides.
        if (level * 100 / scale > 20)
            return 2;

        int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        if (status == BatteryManager.BATTERY_STATUS_CHARGING)
            return 2;
        return 1;
    }

    /**
     * A missing key reads as the empty string, never null.
     */
    public static synchronized String getPrefString(Context context, String key) {
        SharedPreferences preferences = context.getSharedPreferences(
                "DeviceHealthData", Context.MODE_PRIVATE);
        return preferences.getString(key, "");
    }

    /**
     * A missing key reads as -1, which isIntervalElapsed relies on to treat a never-recorded time
     * as long past.
     */
    public static synchronized long getPrefLong(Context context, String key){
        SharedPreferences preferences = context.getSharedPreferences(
                "DeviceHealthData", Context.MODE_PRIVATE);
        return preferences.getLong(key, -1l);
    }
    public static boolean isIntervalElapsed(Context context,
                                                    String key , long interval) {
        long lastTime = getPrefLong(context, key);
        // With no stored time, -1 + interval is far below the current epoch millis, so the
        // interval always counts as elapsed on first use.
        boolean isElapsed = lastTime + interval < System.currentTimeMillis();
        return isElapsed;
    }



    /**
     * A missing key reads as 0, which getLiveUpdateInterval treats as "use the default".
     */
    public static synchronized int getPrefInt(Context context, String key) {
        SharedPreferences preferences = context.getSharedPreferences(
                "DeviceHealthData", Context.MODE_PRIVATE);
        return preferences.getInt(key, 0);
    }

    public static long getLiveUpdateInterval(Context context) {
        long updateInterval = 0l;
        int liveUpdateInterval;

            liveUpdateInterval = HealthUtils.getPrefInt(context, "liveUpdateInterval");
            // A stored value of 0 and an absent key both fall back to 15 days, i.e. 1,296,000,000
            // ms, which still fits in int arithmetic.
            if (liveUpdateInterval == 0) { //default value 15 days
                updateInterval = 15*24*60*60*1000;
            } else {
                // The 24L forces long arithmetic: 30 days is 2,592,000,000 ms, which would
                // overflow an int.
                updateInterval = liveUpdateInterval * 24L * 60 * 60 * 1000;
            }
            return updateInterval;
    }

    /**
     * Looks for a pending job with id 999, the id scheduleMalwareJob uses; before Lollipop it
     * always returns false.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static boolean isMalwareJobScheduled(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            JobScheduler scheduler = (JobScheduler)
                    context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            List<JobInfo> allPendingJobs = scheduler.getAllPendingJobs();
            if (allPendingJobs != null && allPendingJobs.size() > 0) {
                for (final JobInfo jobInfo : allPendingJobs) {
                    if (jobInfo.getId() == 999)
                        return true;
                }
            }
        }
        return false;
    }

    /**
     * Schedules job 999 to run ScanScheduleService after at least the live update interval, on any
     * network; before Lollipop it does nothing.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void scheduleMalwareJob(final Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ComponentName componentName = new ComponentName(context, ScanScheduleService.class);
            JobInfo.Builder scanJobBuilder = new JobInfo.Builder(999, componentName);
            scanJobBuilder.setMinimumLatency(HealthUtils.getLiveUpdateInterval(context));
            scanJobBuilder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
            // Persisted jobs survive a device reboot, so the scan is not lost when the device
            // restarts.
            scanJobBuilder.setPersisted(true);
            JobScheduler scheduler = (JobScheduler)
                    context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            // JobScheduler replaces any pending job with the same id, so calling this again resets
            // the delay rather than adding a second job.
            scheduler.schedule(scanJobBuilder.build());
        }
    }
}
