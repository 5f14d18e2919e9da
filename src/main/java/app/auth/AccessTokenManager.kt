package app.auth

import androidx.fragment.app.FragmentActivity
import app.login.Result
import app.ui.ids.HttpClientFactory
import app.ui.ids.SessionManager
import app.util.LoginNavigator
import auth.TokenStore
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.util.Calendar
import kotlin.math.max

/** Singleton responsible for managing and refreshing access tokens. */
object AccessTokenManager {
    /**
     * Runs callback at once for a live token, or after a refresh for an expired one; a refused or
     * failed refresh logs out. Without a token or expiry, the login screen opens.
     */
    fun requireValidToken(activity: FragmentActivity, callback: () -> Unit) {
        val now = Calendar.getInstance()
        val accessToken = TokenStore.authorizationHeader()
        val expiryDate = TokenStore.expiryDate

        if (expiryDate == null || accessToken.isNullOrEmpty()) {
            // Without a token there is no session to log out of, so only the login screen is shown.
            LoginNavigator.redirectToLogin(activity.application, activity)
        } else if (expiryDate.before(now.time)) {
            val authInterface = HttpClientFactory
                .buildSensorRetrofit(activity.applicationContext)
                .create(AuthApi::class.java)

            val inputParams = hashMapOf<String, Any>(
                "authType" to "ACCESS_TOKEN",
                "accessToken" to accessToken,
            )

            authInterface.requestTokens(inputParams).enqueue(
                object : Callback<Result> {
                    override fun onResponse(call: Call<Result>, response: Response<Result>) {
                        val loginResult = response.body()
                        val newAccessToken: String? = loginResult?.accessToken
                        val newExpiresIn: Long? = loginResult?.expiresIn
                        // An unsuccessful response or missing fields end the session, as a
                        // failure does.
                        if (response.isSuccessful && !newAccessToken.isNullOrEmpty() && newExpiresIn != null) {
                            storeAccessToken(newAccessToken, newExpiresIn.toInt())
                            callback()
                        } else {
                            SessionManager.logoutForInactivity(activity)
                        }
                    }

                    override fun onFailure(call: Call<Result>, t: Throwable) {
                        // A network or parsing failure ends the session.
                        SessionManager.logoutForInactivity(activity)
                    }
                },
            )
        } else {
            callback()
        }
    }

    /**
     * expiresInSeconds is the lifetime in seconds. 3600 gives an expiry in 3540 s, and 90 gives 60 s,
     * not 30. The 60 s floor applies whenever expiresInSeconds is under 120.
     */
    fun storeAccessToken(newAccessToken: String, expiresInSeconds: Int, calendar: Calendar = Calendar.getInstance()) {
        // Expire the token 1 minute (60 seconds) early, but keep it valid for at least 60 seconds
        calendar.add(Calendar.SECOND, max(expiresInSeconds - 60, 60))
        TokenStore.accessToken = newAccessToken
        TokenStore.expiryDate = calendar.time
    }
}
