package app.biometric

/**
 * Single callback with no arguments, so a dismissal carries no result.
 */
interface Callback2 {
    fun onDismissed()
}
