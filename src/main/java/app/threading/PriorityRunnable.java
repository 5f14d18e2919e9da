package app.threading;

import android.os.Process;

/**
 * Runnable that sets the thread priority before running the delegate {@link Runnable}.
 */
final class PriorityRunnable implements Runnable {
    private final Runnable runnable;

    public PriorityRunnable(final Runnable runnable, final int priority) {
        this.runnable = runnable;
    }

    @Override
    public final void run() {
        // Runs on the new thread itself, because setThreadPriority without a thread id applies to
        // the calling thread.
        Process.setThreadPriority(Process.THREAD_PRIORITY_DEFAULT);
        runnable.run();
    }
}
