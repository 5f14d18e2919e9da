/*
 * Maps a status code to a category; getError is the same call, and isOfacError only tests a
 * category for OFAC.
 */
package app.auth

/** Sorts HTTP status codes of the sign-in API into the kinds of error the screens tell apart. */
object ErrorChecker {
    enum class ErrorCategory { NONE, CLIENT, SERVER, OFAC }

    /** 451 (unavailable for legal reasons) is the blocked-country answer. */
    private const val OFAC_STATUS = 451

    @JvmStatic
    fun categorize(statusCode: Int): ErrorCategory = when {
        // Must stay before the 400..499 branch, which also contains 451. Codes below 400 fall to
        // NONE.
        statusCode == OFAC_STATUS -> ErrorCategory.OFAC
        statusCode in 400..499 -> ErrorCategory.CLIENT
        statusCode >= 500 -> ErrorCategory.SERVER
        else -> ErrorCategory.NONE
    }

    @JvmStatic
    fun getError(statusCode: Int): ErrorCategory = categorize(statusCode)

    @JvmStatic
    fun isOfacError(category: ErrorCategory): Boolean = category == ErrorCategory.OFAC
}
