package app.util

import android.app.Activity
import android.app.Application
import android.content.Intent
import com.alvavan.android.ptp.login.LoginActivity
import java.lang.ref.WeakReference

/** Keeps track of the login screen so that screens whose session is gone can return to it. */
object LegalNavigator {
    private var loginScreen: WeakReference<Activity>? = null

    @JvmStatic
    fun attach(application: Application, loginActivity: Activity) {
        loginScreen = WeakReference(loginActivity)
    }

    /** Finishes [activity] and shows the login screen, starting one unless a live one is kept. */
    @JvmStatic
    fun redirectToLogin(application: Application, activity: Activity) {
        val login = loginScreen?.get()
        if (login == null || login.isFinishing || login.isDestroyed) {
            application.startActivity(
                Intent(application, LoginActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK),
            )
        }
        activity.finish()
    }
}
