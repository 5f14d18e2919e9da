/*
 * Maps each login method to the authType sent to the API, the token grant type and a name used for
 * tracking.
 */
package app.auth

/**
 * Supported authentication methods, including SSO, FINGERPRINT, EMAIL, etc.
 */
enum class LoginMethod(
    val apiAuthType: String,
    val tokenGrantType: String,
    val trackingName: String,
) {
    CREDENTIALS(
        apiAuthType = "ACCOUNT_NUMBER_OR_USERNAME_WITH_PASSWORD",
        tokenGrantType = "CREDENTIALS",
        trackingName = "ACCOUNT_NUMBER_OR_USERNAME_WITH_PASSWORD",
    ),
    SSO(
        apiAuthType = "SSO",
        tokenGrantType = "ID_TOKEN",
        trackingName = "SSO",
    ),
    FINGERPRINT(
        apiAuthType = "FINGERPRINT_AUTH",
        tokenGrantType = "CREDENTIALS_BIOMETRIC",
        trackingName = "FINGERPRINT_AUTH",
    ),
    /**
     * EMAIL and TOTP carry the same API and grant values as CREDENTIALS and differ only in
     * trackingName.
     */
    EMAIL(
        apiAuthType = "ACCOUNT_NUMBER_OR_USERNAME_WITH_PASSWORD",
        tokenGrantType = "CREDENTIALS",
        trackingName = "EMAIL",
    ),
    TOTP(
        apiAuthType = "ACCOUNT_NUMBER_OR_USERNAME_WITH_PASSWORD",
        tokenGrantType = "CREDENTIALS",
        trackingName = "TOTP",
    ),
    /**
     * This matches the authType that AccessTokenManager sends on refresh, and its trackingName is
     * empty, as is REFRESH_TOKEN's.
     */
    ACCESS_TOKEN(
        apiAuthType = "ACCESS_TOKEN",
        tokenGrantType = "ACCESS_TOKEN",
        trackingName = "",
    ),
    /**
     * This shares FINGERPRINT's apiAuthType but uses the REFRESH_TOKEN grant type.
     */
    REFRESH_TOKEN(
        apiAuthType = "FINGERPRINT_AUTH",
        tokenGrantType = "REFRESH_TOKEN",
        trackingName = "",
    ),
}
