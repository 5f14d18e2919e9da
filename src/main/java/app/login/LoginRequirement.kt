/*
 * Wraps one login requirement from the response and converts it to a map for the login payload.
 */
package app.login

import com.alvavan.android.ptp.login.LoginRequirementLink
import com.google.gson.annotations.SerializedName

data class LoginRequirement(
    @SerializedName("loginRequirement") val loginRequirement: String?,
    @SerializedName("link") val link: LoginRequirementLink?)
{
  fun asMap(): HashMap<String, Any>
  {
    val loginRequirementMap = HashMap<String, Any>()
    // Without a requirement name the map stays empty, and the link is dropped too.
    if (loginRequirement != null) {
      loginRequirementMap["loginRequirement"] = loginRequirement
      if (link != null) {
        loginRequirementMap["link"] = link.asSwPtpApiMap()
      }
    }
    return loginRequirementMap
  }
}
