/*
 * Runs emulator detection and then the advertising ID lookup, and passes both results to a
 * DeviceInfoAssigner. The work runs either inline on the caller's thread or on a cached thread
 * pool. The context and assigner are held weakly, so each step quietly does nothing once either
 * has been collected. Failures inside each step are logged, not thrown.
 */
package com.rsa.mobilesdk.sdk;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class GenericUtilityTask {
    private WeakReference<Context> mContextWeakReference;
    private WeakReference<DeviceInfoAssigner> mDeviceInfoReference;
    /**
     * When true, executeTask runs both steps on the calling thread. The advertising ID call blocks
     * and is not allowed on the main thread, so this must only be true off the main thread.
     */
    private boolean mIsOnWorkerThread;
    private boolean mIsLogEnabled;

    private static final String TAG = "GenericUtilityTask";

    private ExecutorService mExecutorService;

    /**
     * Generic utility task constructor.
     */
    public GenericUtilityTask(Context context, DeviceInfoAssigner infoAssigner, boolean isOnWorkerThread, boolean logEnabled) {
        mContextWeakReference = new WeakReference<>(context);
        mDeviceInfoReference = new WeakReference<>(infoAssigner);
        mIsOnWorkerThread = isOnWorkerThread;
        // The cached pool creates threads on demand and reuses idle ones.
        mExecutorService = Executors.newCachedThreadPool();
        mIsLogEnabled = logEnabled;
    }

    /**
     * Collects the advertising ID and hands it to the info assigner
     */
    private void collectAdvertiseId() {
        try {
            //Using weak reference for context
            Context context = mContextWeakReference.get();
            DeviceInfoAssigner infoAssigner = mDeviceInfoReference.get();
            if (context == null || infoAssigner == null) return;
            // Throwable also covers linkage errors when the Play services ads identifier
            // dependency is absent at runtime. Both that case and an unavailable Play services end
            // in the error log below.
            String adId = AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
            if (adId != null) {
                //Using weak reference for assigning values
                infoAssigner.setAdvertisementId(adId);
            }
        } catch (Throwable throwable) { //Throwable will catch all the errors and exceptions thrown during the process.
            Log.e(TAG, "Exception while getting Advertisement ID:Either necessary dependency is not added or Play Services is not available");
        }
    }

    /**
     * Call emulator detection methods
     */
    private void detectEmulator() {
        try {
            Context context = mContextWeakReference.get();
            DeviceInfoAssigner infoAssigner = mDeviceInfoReference.get();
            if (context == null || infoAssigner == null) return;
            // A new instance per run, so its log list holds only this run's hits.
            EmulatorDetection emulatorDetection = new EmulatorDetection(context,mIsLogEnabled);
            Boolean[] emulatorDetectResult = emulatorDetection.detectEmulator();
            //Using weak reference for assigning values
            infoAssigner.setEmulatorDetectResult(emulatorDetectResult);
            // Read after detectEmulator so the logs include the hit recorded during this run.
            infoAssigner.setLogs(emulatorDetection.getLogs());
        } catch (Exception ex) {
            RsaLogger.log(TAG, "Error while detecting emulator");
        }
    }


    /**
     * Runs the task directly when already on a worker thread, else on the executor service
     */
    public void executeTask() {
        // Both branches keep the same order: detection first, then the advertising ID.
        if (mIsOnWorkerThread) {
            detectEmulator();
            collectAdvertiseId();
        }else{
            mExecutorService.execute(new Runnable() {
                @Override
                public void run() {
                    detectEmulator();
                    collectAdvertiseId();
                }
            });
        }
    }


    void releaseResources() {
        try {
            RsaLogger.log(TAG, "releaseResources()");
            if (mExecutorService != null && !mExecutorService.isShutdown()) {
                // shutdown lets already queued work finish. A later executeTask on the executor
                // branch is then rejected by the pool.
                mExecutorService.shutdown();
            }
        }catch (Exception e) {
            RsaLogger.withCause(TAG,e);
        }
    }
}
