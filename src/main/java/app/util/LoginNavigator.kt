/*
 * Holds the login Activity class, LoginActivity unless attach replaces it with the passed
 * activity's class, and redirectToLogin starts that class.
 */
package app.util

import android.app.Activity
import android.app.Application
import android.content.Intent
import com.alvavan.android.ptp.login.LoginActivity

/** Knows the login screen, so that screens whose session is gone can go back to it. */
object LoginNavigator {
    private var loginScreen: Class<out Activity> = LoginActivity::class.java

    @JvmStatic
    fun attach(application: Application, loginActivity: Activity) {
        loginScreen = loginActivity.javaClass
    }

    /** Finishes [activity] and starts the login screen as the root of a new task. */
    @JvmStatic
    fun redirectToLogin(application: Application, activity: Activity) {
        // NEW_TASK is required when starting from an Application context; CLEAR_TASK drops the
        // screens already in the task.
        application.startActivity(
            Intent(application, loginScreen)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK),
        )
        activity.finish()
    }
}
