/*
 * Both functions trim first, so surrounding spaces never decide the result; validate takes the
 * domain as the text after the last '@'.
 */
package app.login

import android.util.Patterns

/** Tells an email address from an account number or username. */
object UsernameValidator {
    @JvmStatic
    fun isValidEmail(username: String): Boolean = Patterns.EMAIL_ADDRESS.matcher(username.trim()).matches()

    /** (true, the email's domain) for an email address, otherwise (false, ""). */
    @JvmStatic
    fun validate(username: String): Pair<Boolean, String> =
        if (isValidEmail(username)) true to username.trim().substringAfterLast('@') else false to ""
}
