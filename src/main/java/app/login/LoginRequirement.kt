package app.login

import com.alvavan.android.ptp.login.LoginResponse.LoginRequirementLink
import ia.c_2

data class LoginRequirement(
    @c_2("loginRequirement") val loginRequirement: String?,
    @c_2("link") val link: LoginRequirementLink?)
{
  /**
   * A link is included only together with a requirement; without a requirement the map is empty.
   */
  fun asMap(): HashMap<String, Any>
  {
    val loginRequirementMap = HashMap<String, Any>()
    if (loginRequirement != null) {
      loginRequirementMap["loginRequirement"] = loginRequirement
      if (link != null) {
        loginRequirementMap["link"] = link.asSwPtpApiMap()
      }
    }
    return loginRequirementMap
  }
}
