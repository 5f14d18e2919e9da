/*
 * Keeps the login form's entries and loading state across configuration changes.
 */
package app.login

import androidx.lifecycle.ViewModel

class LoginViewModel : ViewModel() {
  var password: String = ""
  var username: String = ""
  var totp: String? = null
  var isLoading: Boolean = false
}
