/*
 * Fills a location holder in two stages: it first stores the newest usable last known fix across
 * enabled providers, then, when a timeout is given and that fix is missing or older than the best
 * age, registers one listener on every enabled provider. The first usable update, or the timeout
 * posted on a main-thread handler, ends listening through stopUpdates. Each stored fix is reported
 * to the OnLocationDataChangedListener, so it may fire twice in one query. Missing permission
 * marks the holder instead of reading anything, and release stops pending updates and drops the
 * manager.
 */
package com.rsa.mobilesdk.sdk;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import java.util.concurrent.TimeUnit;

/**
 * Fills a DeviceInfo.GeoLocation: the best last known fix that is young and accurate enough, and,
 * when that fix is older than the best age, fresh updates until the timeout.
 */
class LocationRetriever {

    private static final String TAG = "LocationRetriever";

    /**
     * Called each time a fix is stored in the holder: on the caller's thread for a last known fix
     * and on the main thread for an update.
     */
    interface OnLocationDataChangedListener {
        void onLocationDataChanged();
    }

    private LocationManager mLocationManager;
    private LocationListener mLocationListener;
    /**
     * Bound to the main looper, so the timeout runs on the same thread as the update callbacks.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable mTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            stopUpdates();
        }
    };

    /**
     * @param timeout        milliseconds to listen for updates; 0 reads the last known fixes only
     * @param silentPeriod   minimum milliseconds between two updates
     * @param bestAgeMinutes a fix younger than this needs no update
     * @param maxAgeDays     fixes older than this are ignored (0: no limit)
     * @param maxAccuracy    fixes less accurate than this many metres are ignored (0: no limit)
     */
    @SuppressLint("MissingPermission")
    void queryLocation(Context context, int timeout, int silentPeriod, int bestAgeMinutes, int maxAgeDays,
                       int maxAccuracy, final DeviceInfo.GeoLocation geoLocation,
                       final OnLocationDataChangedListener listener) {
        // Either fine or coarse permission is enough; with neither, the holder is marked and
        // nothing is queried.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            geoLocation.setNoPermission();
            return;
        }
        // Cancels listening left from an earlier query before a new one starts.
        stopUpdates();
        mLocationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        // Without a location service the holder is left unchanged.
        if (mLocationManager == null) {
            return;
        }
        // maxAgeDays 0 gives 0 ms, which isUsable treats as no age limit.
        final long maxAgeMs = TimeUnit.DAYS.toMillis(maxAgeDays);
        final int accuracyLimit = maxAccuracy;
        Location best = null;
        try {
            for (String provider : mLocationManager.getProviders(true)) {
                Location location = mLocationManager.getLastKnownLocation(provider);
                // Keeps the newest usable fix, e.g. of fixes taken 3 and 8 minutes ago the
                // 3-minute one wins.
                if (isUsable(location, maxAgeMs, accuracyLimit) && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            }
            if (best != null) {
                geoLocation.set(best);
                listener.onLocationDataChanged();
            }
            // With bestAgeMinutes 5, a best fix 2 minutes old ends the query here, while one 10
            // minutes old, or no fix at all, goes on to request updates unless timeout is 0 or
            // less.
            if (timeout <= 0 || (best != null && age(best) <= TimeUnit.MINUTES.toMillis(bestAgeMinutes))) {
                return;
            }
            mLocationListener = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    if (isUsable(location, maxAgeMs, accuracyLimit)) {
                        geoLocation.set(location);
                        listener.onLocationDataChanged();
                        // One usable update is enough; stopping here also removes the pending
                        // timeout.
                        stopUpdates();
                    }
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                }

                @Override
                public void onProviderEnabled(String provider) {
                }

                @Override
                public void onProviderDisabled(String provider) {
                }
            };
            for (String provider : mLocationManager.getProviders(true)) {
                // A minimum distance of 0 means any update after the silent period is delivered.
                mLocationManager.requestLocationUpdates(provider, silentPeriod, 0, mLocationListener, Looper.getMainLooper());
            }
            mHandler.postDelayed(mTimeoutRunnable, timeout);
        } catch (SecurityException e) {
            geoLocation.setNoPermission();
            RsaLogger.withCause(TAG, e);
        }
    }

    private static long age(Location location) {
        return System.currentTimeMillis() - location.getTime();
    }

    /**
     * maxAccuracy 50 accepts a fix accurate to 30 m and rejects one of 80 m or one that reports no
     * accuracy.
     */
    private static boolean isUsable(Location location, long maxAgeMs, int maxAccuracy) {
        return location != null
                && (maxAgeMs <= 0 || age(location) <= maxAgeMs)
                && (maxAccuracy <= 0 || (location.hasAccuracy() && location.getAccuracy() <= maxAccuracy));
    }

    /**
     * Always removes the timeout and clears the listener field, and unregisters only when both
     * manager and listener exist.
     */
    private synchronized void stopUpdates() {
        mHandler.removeCallbacks(mTimeoutRunnable);
        if (mLocationManager != null && mLocationListener != null) {
            mLocationManager.removeUpdates(mLocationListener);
        }
        mLocationListener = null;
    }

    /**
     * A later queryLocation fetches the manager again.
     */
    void release() {
        stopUpdates();
        mLocationManager = null;
    }
}
