/*
 * Holds one login failure as a LoginError plus an optional title, message and rsaTransactionId,
 * and compares by value across all four fields.
 */
package app.login

import com.alvavan.android.ptp.login.LoginError

class LoginErrorWrapper(val loginError: LoginError,
                        val title: String? = null,
                        val message: String? = null,
                        val rsaTransactionId: String? = null) {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Only an instance of exactly this class can be equal, never a subclass.
        if (javaClass != other?.javaClass) return false

        other as LoginErrorWrapper

        if (loginError != other.loginError) return false
        if (title != other.title) return false
        if (message != other.message) return false
        if (rsaTransactionId != other.rsaTransactionId) return false

        return true
    }

    override fun hashCode(): Int {
        var result = loginError.hashCode()
        // A null field contributes 0, matching equals, where two nulls are equal.
        result = 31 * result + (title?.hashCode() ?: 0)
        result = 31 * result + (message?.hashCode() ?: 0)
        result = 31 * result + (rsaTransactionId?.hashCode() ?: 0)
        return result
    }
}
