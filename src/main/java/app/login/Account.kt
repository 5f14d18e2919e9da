/*
 * Holds one account entry from the login response, as Gson fills it in, and turns it into a
 * string-keyed map for the login payload. toApiMap builds the full map or, for an unmigrated
 * account under the BrandUtil check, defers to toBasicMap. Building the full map also sets a
 * private flag when the account belongs to the employee who logged in, so the call changes the
 * object.
 */
package app.login

import app.config.BrandUtil
import com.google.gson.annotations.SerializedName

/**
 * The flag is a constructor property, so it counts in equals, hashCode and copy.
 */
data class Account(
    @SerializedName("accountId") val accountId: Long?,
    @SerializedName("employeeId") val employeeId: String?,
    @SerializedName("companyId") val companyId: Long?,
    @SerializedName("companyName") val companyName: String?,
    @SerializedName("accountNumber") val accountNumber: String?,
    @SerializedName("employeeName") val employeeName: String?,
    @SerializedName("displayCurrency") val displayCurrency: String?,
    @SerializedName("allowedToChangeDisplayCurrency") val allowedToChangeDisplayCurrency: Boolean,
    @SerializedName("isCompanyPrivate") val isCompanyPrivate: Boolean,
    @SerializedName("accountStatus") val accountStatus: String?,
    @SerializedName("isIdpParticipant") val isIdpParticipant: Boolean,
    @SerializedName("pushNotificationsAllowed") val pushNotificationsAllowed: String?,
    @SerializedName("isMigrated") val isMigrated: Boolean?,
    @SerializedName("msCorpId") val msCorpId: String?,
    @SerializedName("msoUuid") val msoUuid: String?,
    private var originallyLoggedInPtpEmployeePK: Boolean = false)
{
  /**
   * Returns null when employeeId, companyId, companyName, accountNumber or employeeName is null;
   * optional fields are added only when set, so they are missing from the map rather than mapped
   * to null.
   */
  fun toApiMap(originallyLoggedInPtpEmployeePk: String): HashMap<String, Any?>?
  {
    if (BrandUtil.isMorganStanley()) {
      // Only an explicit false takes this path, skipping the required-field check and the flag
      // update; null goes on to the full map.
      if (isMigrated != null && !isMigrated) {
        return toBasicMap()
      }
    }

    val employeePK = employeeId
    if (employeePK == null || companyId == null || companyName == null || accountNumber == null || employeeName == null) {
      return null
    }

    // The flag is never cleared: after a call with E1 on an account whose employeeId is E1, later
    // calls with other ids still report true.
    if (employeePK == originallyLoggedInPtpEmployeePk) {
      originallyLoggedInPtpEmployeePK = true
    }

    val accountMap = hashMapOf<String, Any?>(
        "employeePK" to employeeId,
        "companyPK" to companyId,
        "formattedAccountNumber" to accountNumber,
        "formattedName" to employeeName,
        "companyName" to companyName,
        "companyAllowsFingerprintAuth" to true,
        "originallyLoggedInPtp" to originallyLoggedInPtpEmployeePK,
        "allowedToChangeDisplayCurrency" to allowedToChangeDisplayCurrency,
        "isCompanyPrivate" to isCompanyPrivate,
        "isIdpParticipant" to isIdpParticipant)

    displayCurrency?.let {
      accountMap["defaultDisplayCurrency"] = it
    }

    accountStatus?.let {
      accountMap["accountStatus"] = it
    }

    pushNotificationsAllowed?.let {
      accountMap["pushNotificationsAllowed"] = it
    }

    isMigrated?.let {
      accountMap["isMigrated"] = it
    }

    msCorpId?.let {
      accountMap["msCorpId"] = it
    }

    msoUuid?.let {
      accountMap["msoUuid"] = it
    }

    return accountMap
  }

  /**
   * Reached only when isMigrated is false, so the map carries false for it and for
   * originallyLoggedInPtp.
   */
  private fun toBasicMap(): HashMap<String, Any?>?
  {
    val companyName = companyName
    val isMigrated = isMigrated
    if (companyName == null || isMigrated == null) {
      return null
    }
    val accountMap = hashMapOf<String, Any?>(
        "companyName" to companyName,
        "originallyLoggedInPtp" to false,
        "isMigrated" to isMigrated,
        "isCompanyPrivate" to isCompanyPrivate,
        "isIdpParticipant" to isIdpParticipant)

    pushNotificationsAllowed?.let {
      accountMap["pushNotificationsAllowed"] = it
    }

    msCorpId?.let {
      accountMap["msCorpId"] = it
    }

    msoUuid?.let {
      accountMap["msoUuid"] = it
    }

    return accountMap
  }
}
