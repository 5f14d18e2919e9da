/*
 * String constants naming two TOTP failures: an incorrect code and too many attempts.
 */
package analytics

class TotpErrorCodes {
    companion object {
        const val incorrectCodeError = "TOTP_INCORRECT_CODE"
        const val tooManyAttemptsError = "TOTP_TOO_MANY_FAILED_ATTEMPTS"
    }
}
