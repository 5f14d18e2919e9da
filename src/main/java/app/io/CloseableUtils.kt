package app.io

import java.io.Closeable

/**
 * Closes this [Closeable], suppressing a close failure into [cause] when there is one.
 *
 * - Always closes the receiver, regardless of whether [cause] is null or a non-null throwable.
 * - If both [cause] and a close failure are non-null, the close exception is added as a suppressed exception to [cause].
 * - If [cause] is null (i.e., the main body completed normally) and close fails, the close exception is rethrown.
 *
 * @receiver The [Closeable] to close. If `null`, this function is a no-op.
 * @param cause The throwable from the main body, or `null` if the body completed normally.
 */
internal fun Closeable?.closeFinally(cause: Throwable?) {
    this ?: return
    // With no cause, a close failure propagates as the only error.
    if (cause == null) {
        close()
    } else {
        @Suppress("SwallowedException")
        try {
            close()
        } catch (closeException: Throwable) {
            // Keeps the body's exception primary, with the close failure attached as suppressed.
            cause.addSuppressed(closeException)
        }
    }
}
