/*
 * Holds the login response as parsed by Gson and rebuilds it as the JSON string the login flow
 * consumes, turning each Account into a map and adding fixed fields.
 */
package app.login

import app.util.LocaleUtils
import com.google.gson.GsonBuilder
import com.google.gson.annotations.SerializedName

data class Result(
    @SerializedName("accessToken") val accessToken: String?,
    @SerializedName("expiresIn") val expiresIn: Long?,
    @SerializedName("locale") val locale: String?,
    @SerializedName("accounts") val accounts: List<Account>?,
    @SerializedName("supportedLanguages") val supportedLanguages: List<String>?,
    @SerializedName("employeeId") val employeeId: String?,
    @SerializedName("refreshTokenExpiry") val refreshTokenExpiry: String?,
    @SerializedName("loginRequirements") val loginRequirements: List<LoginRequirement>?,
    @SerializedName("mfaOptions") val mfaOptions: Any?,
    @SerializedName("uuid") val uuid: String?,
    @SerializedName("msSessionId") val msSessionId: String?)
{
  /**
   * Returns null when accounts is null or empty, employeeId is blank, or no account yields a map;
   * accounts whose toApiMap returns null are dropped.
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
      // Passing the top-level employeeId marks the matching account as the one originally logged
      // in.
      ptp.toApiMap(employeeId)?.let { ptps.add(it) }
    }
    if (ptps.isEmpty()) {
      return null
    }

    val loginRequirements = loginRequirements.orEmpty().map { it.asMap() }

    // A missing locale falls back to en-US before conversion.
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

    // A default Gson instance leaves out null map values, so null mfaOptions, uuid, msSessionId or
    // supportedLanguages produce no key at all.
    return GsonBuilder().create().toJson(loginResponseJson)
  }
}
