/*
 * Lists encrypt, decrypt and verify as a closed set of modes.
 */
package com.alvavan.android.ptp.fingerprint

enum class CryptoMode {
    ENCRYPT,
    DECRYPT,
    VERIFY
}
