/*
 * Contract for storing the token and login result after a successful login;
 * DefaultLoginSessionStore writes both into shared stores.
 */
package app.login

import android.content.Context
import app.auth.LoginMethod
import java.util.Date

interface LoginSessionStore {
  fun saveSession(appContext: Context, accessToken: String, accessTokenExpiryDate: Date, employeePK: String, companyName: String?)
  fun saveLoginResult(appContext: Context, accessToken: String, accessTokenExpiry: String, loginResultJsonString: String, loginType: LoginMethod, uuid: String, msSessionId: String, mfaDone: Boolean)
}
