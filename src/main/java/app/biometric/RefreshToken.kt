/*
 * Holds a refresh token with its expiry and optional scope and biometric id token, and derives the
 * string that enrollment encrypts.
 */
package app.biometric

import app.config.BrandUtil

data class RefreshToken(private val refreshToken: String,
                        val expiryUTC: Long,
                        private val scope: String?,
                        private val msoBiometricIdToken: String?) {
    // Value encrypted at enrollment; null when no usable token is available
    val authToken: String?
        get() {
            // With both tokens non-blank, for example "a" and "b", this gives "a|b". With only the
            // refresh token, it is used alone unless BrandUtil.usesBiometricIdToken() is true.
            return if (!refreshToken.isNullOrBlank() && !msoBiometricIdToken.isNullOrBlank()) {
                "$refreshToken|$msoBiometricIdToken"
            } else if (!refreshToken.isNullOrBlank() && !BrandUtil.usesBiometricIdToken()) {
                refreshToken
            } else {
                null
            }
        }
}
