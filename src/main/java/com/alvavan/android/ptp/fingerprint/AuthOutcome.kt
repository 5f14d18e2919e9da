/*
 * The three outcomes an authentication attempt can end in.
 */
package com.alvavan.android.ptp.fingerprint

enum class AuthOutcome {
    SUCCESS,
    FAILED,
    CANCELLED
}
