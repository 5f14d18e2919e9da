/*
 * Implements LoginSessionStore by writing the token data into the shared TokenStore and
 * SessionStore holders and tagging analytics with the company.
 */
package app.login

import analytics.Analytics
import android.content.Context
import app.auth.LoginMethod
import app.ui.ids.SessionStore
import auth.TokenStore
import java.util.Date

class DefaultLoginSessionStore : LoginSessionStore {
    override fun saveSession(
        appContext: Context,
        accessToken: String,
        accessTokenExpiryDate: Date,
        employeePK: String,
        companyName: String?
    ) {
        // A null company name is reported to analytics as an empty string.
        Analytics.setCompany(appContext, companyName ?: "")

        TokenStore.employeeId = employeePK
        TokenStore.accessToken = accessToken
        TokenStore.expiryDate = accessTokenExpiryDate
    }

    override fun saveLoginResult(
        appContext: Context,
        accessToken: String,
        accessTokenExpiry: String,
        loginResultJsonString: String,
        loginType: LoginMethod,
        uuid: String,
        msSessionId: String,
        mfaDone: Boolean
    ) {
        // Each value replaces what the shared SessionStore instance held before.
        SessionStore.getInstance().apply {
            this.loginResult = loginResultJsonString
            this.loginMethod = loginType.apiAuthType
            this.jwt = accessToken
            this.jwtExpiry = accessTokenExpiry
            // Stored as the string "true" for every login, whatever the account data says.
            this.fingerprintAllowed = "true"
            this.uuid = uuid
            this.msSessionId = msSessionId
            this.isMfaDone = mfaDone
        }
    }
}
