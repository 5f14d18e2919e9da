package app.login

import androidx.lifecycle.ViewModel

/**
 * Holds login form state across configuration changes; empty strings mean the value is not set
 * yet.
 */
class LoginViewModel : ViewModel() {
  var employeePk: String = ""
  var emailDomain: String = ""
  var idpId: String? = null
  var isLoading: Boolean = false
}
