/*
 * One callback, fired when the fingerprint scan dialog is cancelled.
 */
package app.biometric

/**
 * Told when the user cancels the fingerprint scan dialog.
 */
interface FingerprintScanListener {
    fun onScanCancelled()
}
