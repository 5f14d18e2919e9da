/*
 * Session timer that keeps a deadline in expiresAt and posts onTimeout on a main-thread Handler
 * for it. restart() and recordPause() move the deadline, while stop() and resume() manage the
 * pending callback. Callers keep the time returned by markInteraction() and pass it to
 * recordPause().
 */
package common

import android.os.Handler
import android.os.Looper
import java.util.Date

/**
 * Runs onTimeout on the main thread once timeoutMillis pass without a user interaction. Time spent
 * paused counts too: a timeout that passed while paused fires on resume.
 */
class InactivityTimer(private val timeoutMillis: Long, private val onTimeout: () -> Unit) {
    private val handler = Handler(Looper.getMainLooper())
    private val timeoutRunnable = Runnable { onTimeout() }

    /** Epoch milliseconds at which the session times out. */
    private var expiresAt = System.currentTimeMillis() + timeoutMillis

    /**
     * Only returns the current time, and the timer keeps nothing. The caller must hold the value
     * to pass to recordPause.
     */
    fun markInteraction(): Date = Date()

    /** Starts the full timeout again from now. */
    fun restart() {
        expiresAt = System.currentTimeMillis() + timeoutMillis
        handler.postDelayed(timeoutRunnable, timeoutMillis)
    }

    fun stop() {
        handler.removeCallbacks(timeoutRunnable)
    }

    /** Keeps the time that was left at the pause, counted on from the pause. */
    fun recordPause(pausedAt: Date, lastInteraction: Date) {
        // For example, with a timeout of 300000, a last interaction at 0 and a pause at 120000,
        // remaining is 180000. expiresAt then becomes 300000, which equals the last interaction
        // plus the timeout.
        val remaining = timeoutMillis - (pausedAt.time - lastInteraction.time)
        expiresAt = pausedAt.time + remaining
    }

    /** Counts down what is left, or times out at once when nothing is. */
    fun resume() {
        stop()
        val remaining = expiresAt - System.currentTimeMillis()
        // Once past the deadline, onTimeout runs at once on the calling thread instead of through
        // the Handler.
        if (remaining <= 0) {
            onTimeout()
        } else {
            handler.postDelayed(timeoutRunnable, remaining)
        }
    }

    /** Until this time (epoch milliseconds) a saved session may be restored. */
    fun getRestorableTime(): Long = expiresAt
}
