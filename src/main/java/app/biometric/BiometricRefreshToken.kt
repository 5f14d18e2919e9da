/*
 * Wraps the "data" object of a Gson-parsed response and converts it into a RefreshToken, with
 * expiresOn parsed into a Long expiry.
 */
package app.biometric

import app.util.DateUtils
import com.google.gson.annotations.SerializedName
import java.util.HashMap

data class BiometricRefreshToken(
    @SerializedName("data")
    private var tokenInfo: HashMap<String, Any?>?
) {
    fun toRefreshToken(): RefreshToken? {
        val tokenInfo = tokenInfo ?: return null
        // expiresOn and refreshToken are cast with as, so a missing or non-string value throws,
        // while scope and biometricIdToken become null instead.
        val expiryUTC = DateUtils.parseExpiryDate(tokenInfo["expiresOn"] as String)
        val refreshToken = tokenInfo["refreshToken"] as String
        val scope = tokenInfo["scope"] as? String
        val msoBiometricIdToken = tokenInfo["biometricIdToken"] as? String
        return RefreshToken(refreshToken, expiryUTC, scope, msoBiometricIdToken)
    }
}
