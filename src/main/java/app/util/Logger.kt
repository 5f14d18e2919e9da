package app.util

/**
 * Every call is discarded, so logging through here has no observable effect.
 */
@SuppressWarnings("unused")
object Logger {
    // Intentionally does nothing.
    fun logMessage(
        name: String,
        message: String,
    ) {
    }

    // Intentionally does nothing.
    fun logException(
        name: String,
        exception: Throwable,
    ) {
    }
}
