package auth

import java.util.Date

/**
 * In-memory access token and employee id of the current session.
 */
object TokenStore {
    var accessToken: String? = null
        /**
         * Java callers can set this statically; the other properties go through INSTANCE.
         */
        @JvmStatic set

    var employeeId: String? = null

    var expiryDate: Date? = null

    /** Builds a Bearer authorization header off the current access token, or null. */
    @JvmStatic
    fun authorizationHeader(): String? = accessToken?.let { "Bearer $it" }

    /** Clears only the access token. */
    fun clearAccessToken() {
        // employeeId and expiryDate keep their values.
        accessToken = null
    }
}
