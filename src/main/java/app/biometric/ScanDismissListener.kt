/*
 * Routes onScanCancelled to onDismissed, so implementers write only onDismissed for both cases.
 */
package app.biometric

/**
 * Single callback with no arguments, so a dismissal carries no result. A cancelled scan is a
 * dismissal.
 */
interface ScanDismissListener : FingerprintScanListener {
    fun onDismissed()

    override fun onScanCancelled() = onDismissed()
}
