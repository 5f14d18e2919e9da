package app.login

import app.util.LocaleUtils
import ha.g_2
import ia.c_2

data class Result(
    @c_2("accessToken") val accessToken: String?,
    @c_2("expiresIn") val expiresIn: Long?,
    @c_2("locale") val locale: String?,
    @c_2("accounts") val accounts: List<Account>?,
    @c_2("supportedLanguages") val supportedLanguages: List<String>?,
    @c_2("employeeId") val employeeId: String?,
    @c_2("refreshTokenExpiry") val refreshTokenExpiry: String?,
    @c_2("loginRequirements") val loginRequirements: List<LoginRequirement>?,
    @c_2("mfaOptions") val mfaOptions: Any?,
    @c_2("uuid") val uuid: String?,
    @c_2("msSessionId") val msSessionId: String?)
{
  /**
   * Returns null when there are no accounts or no employee id, or when no account yields a
   * complete map.
   */
  fun toJson(requestedLocale: String): String?
  {
    val accounts = accounts
    val employeeId = employeeId
    if (accounts.isNullOrEmpty() || employeeId.isNullOrBlank()) {
      return null
    }

    val ptps = ArrayList<Map<String, Any?>>()
    for (ptp in accounts) {
      // Accounts missing required fields are skipped rather than failing the whole result.
      ptp.toApiMap(employeeId)?.let { ptps.add(it) }
    }
    if (ptps.isEmpty()) {
      return null
    }

    val loginRequirements = loginRequirements.orEmpty().map { it.asMap() }

    // When no locale was sent, the supported dialect falls back to en-US.
    val loginResponseJson =
        hashMapOf<String, Any?>(
            "resultType" to "SUCCESS",
            "supportedDialect" to LocaleUtils.toUnderscoreLocale(locale ?: "en-US"),
            "requestedDialect" to LocaleUtils.toUnderscoreLocale(requestedLocale),
            "unsupportedLanguageRequested" to (supportedLanguages != null),
            "allSupportedLanguages" to supportedLanguages,
            "errorMessage" to "",
            "accountType" to "USER",
            "ptps" to ptps,
            // 15 minutes
            "inactivityTimeoutSeconds" to 900L,
            "loginRequirements" to loginRequirements,
            "mfaOptions" to mfaOptions,
            "uuid" to uuid,
            "msSessionId" to msSessionId)

    // Null values in the map are passed on to the serializer as they are.
    return g_2().b().r(loginResponseJson)
  }
}
