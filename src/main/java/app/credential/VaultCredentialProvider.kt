/*
 * Keeps credentials in CredentialVault and stores each credential id in PreferenceStore under
 * CREDENTIAL_ID followed by the upper-cased username. storeCredentialId takes the username from
 * the saved login preference to build that key. getCredential rebuilds the same key to find the
 * id, then loads the credential from the vault. setContext must be called first, because every
 * method passes the nullable context to the vault, loader or store.
 */
package app.credential

import android.content.Context
import app.credential2.Credential
import app.credential2.CredentialLoader
import app.credential2.VipException
import prefs.PreferenceStore
import app.util.Logger
import com.facebook.react.bridge.Promise
import ocra.CredentialVault
import java.util.Locale

class VaultCredentialProvider : CredentialProvider
{
    private var context: Context? = null

    companion object {
        // Credential ids are stored under this prefix followed by the upper-cased username
        const val CREDENTIAL_ID = "CREDENTIAL_ID"
        private const val PREF_SAVED_LOGIN_ACCOUNT_NUMBER_OR_USERNAME = "PREF_SAVED_LOGIN_ACCOUNT_NUMBER_OR_USERNAME"
    }

    override fun getCredential(username: String): Credential?
    {
        val vault = CredentialVault.getInstance(context)

        try {
            val preferenceStore = PreferenceStore(context)
            // For username "jdoe" the key is CREDENTIAL_IDJDOE, the same key storeCredentialId
            // writes when the saved login is "jdoe".
            val credentialIdKey = CREDENTIAL_ID + username.toUpperCase(Locale.ROOT)
            // A missing id returns null without touching the vault.
            val credentialId = preferenceStore.getValue(credentialIdKey) ?: return null
            val credentials = vault.loadCredentials(credentialId)
            // A size other than one is only logged and the first element is still returned. An
            // empty array throws inside the try, so the catch returns null.
            if (credentials.size != 1) {
                Logger.logMessage("getCredentialForUser credential array retrieved size is not equal to 1 for username $username", "")
            }

            return credentials.get(0)
        } catch (e: Exception) {
            Logger.logException("getCredentialForUser exception for username $username is", e)
            return null
        }
    }

    override fun deleteCredential(credentialId: String) {
        val vault = CredentialVault.getInstance(context)

        try {
            vault.removeCredential(credentialId)
        } catch (e: VipException) {
            Logger.logException("deleteCredentialIdFromVault exception  while deleting credentialid $credentialId is ", e)
        }
    }


    @Throws(VipException::class)
    override fun createCredential(activationCode: String, tokenPrefix: String, promise: Promise) {
        // Blank inputs reject the promise and stop. Otherwise the promise goes to
        // CredentialCreationCallback with the context instead of being settled here.
        if (activationCode.isEmpty() || tokenPrefix.isEmpty()) {
            promise.reject("EITHER_ACTIVATION_CODE_OR_TOKEN_PREFIX_ARE_BLANK_WHICH_ARE_MANDATORY_FOR_CREATING_CREDENTIAL", "")
            return
        }

        CredentialLoader.requestEventCredentialAsync(context, CredentialCreationCallback(context, promise), activationCode, tokenPrefix)
    }

    override fun getSecurityCode(credential: Credential): String? {
        try {
            // A VipException during generation is logged and becomes a null result.
            return credential.generateOtp(context)
        } catch (e: VipException) {
            Logger.logException("securityCodeForUser exception for credential ID ${credential.credentialId} ", e)
            return null
        }
    }

    override fun storeCredentialId(credentialId: String)
    {
        val username = PreferenceStore(context).getValue(PREF_SAVED_LOGIN_ACCOUNT_NUMBER_OR_USERNAME)?.toUpperCase(Locale.ROOT)
        // If no username is saved, or the saved one is empty, the id is not stored.
        if (username != null && username.length > 0) {
            PreferenceStore(context).setValue(CREDENTIAL_ID + username, credentialId)
            return
        }
    }

    fun setContext(context: Context)
    {
        this.context = context
    }
}
