/*
 * Coordinates one update run at a time. The constructor validates and copies the component and
 * settings maps. start(), which must run on the main thread, marks the object RUNNING, creates a
 * HandlerThread if needed and posts an UpdateWorker to it. The worker reports back through an
 * ObserverHandler bound to the main looper, which unpacks each message's map and passes it to
 * StatusObserver.onStatus. When the worker is done, it posts CancelControl.onStopRequested to the
 * main thread, which calls stop(): the state returns to IDLE and the worker thread quits and is
 * dropped, so the next start() builds a fresh thread.
 */
package app.liveupdate;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import threads.WrongThreadException;
import logging.Logger;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * This class wraps the live update functionality, which is responsible for checking for updates and
 * downloading patch file for the main application. It also performs some additional checks based on
 * settings, e.g. checks for wifi and roaming state; performs download of the file in a
 * worker thread separate from the gui thread.
 *
 * To instantiate the object, it is required to pass in two maps to the constructor:
 *
 * 'settings' - map containing string key-value pairs to indicate the behavior in which the download
 * should be performed. By default, if no item exists in the map during instantiation of the object,
 * then the following is assumed:
 *
 * 'enable_security', true
 * 'enable_roaming', false
 * 'wifi_only', true
 * 'internal_storage_only', false
 *
 * 'component': map containing the component to be downloaded. It must contain a product id,
 *              product version and product language.
 *
 * The download is executed on a background thread. Progress and status callbacks are delivered
 * on the main thread through the supplied statusObserver object.
 */
public final class LiveUpdate {
    /** Internal reference to the application context */
    private Context appContext;

    /** Reference to the background thread that performs the real work */
    private HandlerThread workerThread;

    /** Reference to the handler context for the background thread */
    private Handler workerHandler;

    /** Configuration parameters for the component being downloaded */
    private HashMap<String, String> config;

    /** Configuration parameters for LiveUpdate settings */
    private HashMap<String, String> settings;

    /** State variable used to indicate whether the worker thread is running or not */
    private State state = State.IDLE;

    /** Cancel control shared with the worker */
    private CancelControl cancelControl;

    /**
     * Constructor.
     *
     * @param context Reference to the application context
     * @param component Name value pair to indicate what and how to retrieve a package
     * @param settings Name value pair to indicate how to live update works for this client specifically
     */
    public LiveUpdate(final Context context,
                      final HashMap<String, String> component,
                      final HashMap<String, String> settings) {

        // A null component is rejected here, before isValidComponent would dereference it. A null
        // settings map is allowed and becomes an empty map below.
        if ((context == null) || (component == null)) {
            Logger.d("LiveUpdate", "Context or component is null.");
            throw new NullPointerException("context or component must not be null");
        }

        // if the settings Map is empty (exception), else if component object is not valid, then raise another exception
        if (
            (settings != null && settings.size() == 0) ||
            !isValidComponent(component)
            ) {
            Logger.d("LiveUpdate", "Live update setting object is empty or component data is empty or not complete.");
            // The exception has no message; only the log line above distinguishes an empty
            // settings map from an incomplete component.
            throw new IllegalArgumentException();
        }

        // Both maps are copied, so later changes to the caller's maps do not reach the worker. A
        // null settings map yields an empty copy, so every default in UpdateWorker applies.
        this.config = new HashMap<String, String>(component);
        this.settings = (settings != null) ? new HashMap<String, String>(settings) : new HashMap<String, String>();
        // Keeping the application context means the worker thread holds no reference to the
        // caller's own context, such as an Activity.
        this.appContext = context.getApplicationContext();
        this.cancelControl = new CancelControl();
    }

    /**
     * Verify that it is running on the main UI (gui) thread
     *
     * @param context Reference to the application context
     */
    private static void ensureMainThread(final Context context) {
        // getClass() throws NullPointerException for a null context before any looper access.
        context.getClass();
        final Thread mainLooperThread = context.getMainLooper().getThread();
        final Thread currentThread = Thread.currentThread();

        // Thread ids are compared, so any other thread, including the worker thread, gets
        // WrongThreadException.
        if (mainLooperThread.getId() != currentThread.getId()) {
            throw new WrongThreadException();
        }
    }

    /**
     * Validate that a COMPONENT object is not blank
     *
     * @param component HashMap object to validate against
     * @return true if valid, otherwise false
     */
    private boolean isValidComponent(final HashMap<String, String> component) {
        // All three registration keys must be present with non-empty values. TextUtils.isEmpty
        // treats a missing key, which returns null, the same as an empty value. An empty map fails
        // at the size test.
        return
            (component.size() != 0) &&
            ((TextUtils.isEmpty(component.get("lu.registration.component_product_id"))) == false) &&
            ((TextUtils.isEmpty(component.get("lu.registration.component_product_version"))) == false) &&
            ((TextUtils.isEmpty(component.get("lu.registration.component_product_language"))) == false);
    }

    /**
     * Synchronized on this object, the same lock stop() uses when it resets the state.
     */
    private synchronized boolean isRunning() {
        return state == State.RUNNING;
    }

    /**
     * Start checking for and downloading the component on a worker thread.
     * Must be called on the main thread.
     *
     * @param statusObserver Observer for asynchronous callbacks
     */
    public void start(final StatusObserver statusObserver) {

        if (statusObserver == null) {
            Logger.d("LiveUpdate", "observer is null.");
            throw new NullPointerException("observer object must not be null.");
        }

        // The observer check comes first, so a null observer fails with NullPointerException even
        // when called off the main thread.
        ensureMainThread(appContext);

        // State returns to IDLE only in stop(), which the worker triggers as its last step, so a
        // second start() before the previous run has ended throws here.
        if (isRunning()) {
            throw new RuntimeException("LiveUpdate is already in running state");
        }

        state = State.RUNNING;
        // set up observer handler
        ObserverHandler uiHandler = new ObserverHandler();
        // Each run gets its own ObserverHandler, so callbacks from a run go only to the observer
        // passed to that run's start().
        uiHandler.setObserver(statusObserver);
        // workerThread is null on first use and after every stop(). The handler is rebuilt
        // together with the thread, so it never targets a looper that has quit.
        if (this.workerThread == null) {
            // Setup the new worker thread in which the real work will be done.
            this.workerThread = new HandlerThread(LiveUpdate.class.getName() + "_working_thread");
            this.workerThread.start();
            this.workerHandler = new Handler(this.workerThread.getLooper());
        }
        // The worker is constructed here on the main thread, where its constructor reads the files
        // directory and builds the downloader, and runs later on the worker looper. Every run
        // shares the same cancelControl.
        this.workerHandler.post(new UpdateWorker(
                appContext,
                config,
                uiHandler,
                cancelControl,
                settings
                               ));
    }

    /**
     * Reached from CancelControl.onStopRequested, which the worker posts through the main-looper
     * handler as its final step. This therefore runs on the main thread after every status message
     * the run queued earlier.
     */
    synchronized void stop() {
        state = State.IDLE;
        // Clears a pending cancel flag so the next run does not start out cancelled.
        if (cancelControl.isCancelled()) {
            cancelControl.reset();
        }

        // The stop request is the worker's last posted action, so no further work is queued on
        // this looper when it quits.
        this.workerThread.quit();
        // A quit thread cannot be reused; the next start creates a new one
        this.workerThread = null;
    }

    private enum State {
        IDLE,
        RUNNING,
    }

    /**
     * Implementation for handling callbacks to the responsible observer in the gui thread.
     */
    static class ObserverHandler extends Handler {

        /** Reference for backward communication */
        private StatusObserver observer;

        /** Constructor */
        ObserverHandler() {
            // Bound to the main looper regardless of the constructing thread, so handleMessage
            // always runs on the UI thread.
            super(Looper.getMainLooper());
        }

        /**
         * Initialize the reference for the observer object for asynchronous callback.
         *
         * @param observer Reference to the observer
         */
        void setObserver(StatusObserver observer) {
            this.observer = observer;
        }

        @SuppressWarnings("unchecked") // raw HashMap cast
        @Override
        public void handleMessage(Message msg) {
            // Messages that arrive before setObserver are dropped.
            if (observer == null) {
                return;
            }

            // UpdateWorker sends what 1 from sendStatus and what 2 from sendProgress. Both carry
            // the map under the same bundle key and reach the same onStatus callback; the observer
            // tells them apart only by the state-type entry in the map.
            switch (msg.what) {
                case 1: // status, fall through
                case 2: { // progress
                    // Callback for status, error and progress changes

                    final HashMap<String, String> result =
                        (HashMap<String, String>) msg.getData().getSerializable("lu.status.report.hashmap");
                    observer.onStatus(result);

                    break;
                }

                // Any other what value throws on the main thread, so every sender to this handler,
                // including the downloader that receives it, must use 1 or 2.
                default: {
                    // can not goto here
                    throw new IllegalArgumentException("can not goto here, what: " + msg.what);
                }
            }
        }
    }

    /**
     * Implementation for supporting cancel logic.
     */
    private class CancelControl implements UpdateWorker.AbortChecker {
        private AtomicBoolean cancelled = new AtomicBoolean();

        private void reset() {
            // compareAndSet changes only a true flag; a false flag is left unchanged.
            cancelled.compareAndSet(true, false);
        }

        @Override
        public boolean isCancelled() {
            return cancelled.get();
        }

        @Override
        public void onStopRequested() {
            // Runs on the main thread, because the worker posts this call through the
            // ObserverHandler.
            stop();
        }
    }
}
