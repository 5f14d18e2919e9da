/*
 * Schedules delayed callbacks on an Android Handler, doubling the delay on each call. It tells a
 * BackoffNotifier whether another retry is still allowed. The backoff and its handler refer to
 * each other only weakly, so a queued message does not keep a dropped notifier or backoff alive.
 * The handler is built without a Looper argument, so it binds to the constructing thread's Looper.
 * That thread must have one, and callbacks run on it.
 */
package com.rsa.mobilesdk.sdk;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.Objects;

class ExponentialBackoff {

    private static final int MESSAGE_BACKOFF = 1420;
    private BackOffHandler mHandler;
    private static final String TAG = "ExponentialBackoff";
    private static final int RETRY_COUNT = 3;
    private int mRetryCounter = 0;
    private static final int RETRY_DELAY = 500;

    interface BackoffNotifier {
        void onDelayComplete(boolean retryAllowed);
    }

    private WeakReference<BackoffNotifier> mBackoffNotifier;


    /**
     * Static, with a weak reference back to the backoff, so delayed messages in the queue do not
     * hold the outer instance.
     */
    private static class BackOffHandler extends Handler {

        private WeakReference<ExponentialBackoff> ref;

        BackOffHandler(ExponentialBackoff backoff) {
            ref = new WeakReference<>(backoff);
        }

        @Override
        public void handleMessage(Message msg) {
            try{
            // Ignores other message codes and backoffs that have already been collected.
            if (msg.what == MESSAGE_BACKOFF && ref != null && ref.get() != null) {
                ref.get().notifyOnDelayCompleted();
            }
            super.handleMessage(msg);
            }catch (Exception e) {
                Log.d(TAG, "release mode, EBO skipping.");
            }
        }


    }

    ExponentialBackoff(BackoffNotifier backoffNotifier) {
        Objects.requireNonNull(backoffNotifier, "BackoffNotifier shouldn't be null");
        // mHandler is still null here, so getHandler creates the handler bound to the current
        // thread's Looper.
        mHandler = getHandler();
        mBackoffNotifier = new WeakReference<>(backoffNotifier);
    }

    private BackOffHandler getHandler() {
        if (mHandler == null) {
            mHandler = new BackOffHandler(this);
        }
        return mHandler;
    }

    private boolean isRetryAllowed() {
        // The counter is raised before each delay is scheduled. So the first and second delays
        // report true, and the third reports false (counter 3 is not below 3).
        return mRetryCounter < RETRY_COUNT;
    }

    private void notifyOnDelayCompleted(){

        if (mBackoffNotifier != null && mBackoffNotifier.get() != null) {
            mBackoffNotifier.get().onDelayComplete(isRetryAllowed());
        }
    }

    private void removeMessageFromHandler() {
       try{
           if (mHandler != null && mHandler.hasMessages(MESSAGE_BACKOFF)) {
               mHandler.removeMessages(MESSAGE_BACKOFF);
           }
       }catch (NullPointerException npe){
           Log.d(TAG,"Handler is null");
       }
    }

    synchronized void createExponentialBackOff() {
        mRetryCounter++;
        // Cancels any pending delay so only one message is ever queued; calling again restarts the
        // wait.
        removeMessageFromHandler();
        // Worked values: counter 1 gives 2^0*500 = 500 ms, 2 gives 1000 ms, 3 gives 2000 ms. The
        // max keeps the exponent from going negative.
        long delay =  (long) Math.pow(2, Math.max(0, mRetryCounter - 1)) * RETRY_DELAY; ///handle counter 0
        getHandler().sendEmptyMessageDelayed(MESSAGE_BACKOFF, delay);
    }

    void releaseResources(){
        // With the notifier cleared, any later delay completes without calling anyone. A later
        // createExponentialBackOff would build a fresh handler through getHandler.
        mBackoffNotifier = null;
        removeMessageFromHandler();
        mHandler = null;
    }

    void reset() {
        removeMessageFromHandler();
        // The next createExponentialBackOff starts again at a 500 ms delay.
        mRetryCounter = 0;
    }


}
