/*
 * Forwards every credential call to a single CredentialProvider that can be swapped at runtime, so
 * callers use one object while the implementation behind it is replaced with setProvider.
 */
package app.credential

import app.credential2.Credential
import app.credential2.VipException
import com.facebook.react.bridge.Promise

object CredentialManager  {

    /**
     * Starts as NullCredentialProvider, so calls made before setProvider return null or do nothing
     * instead of failing.
     */
    private var provider : CredentialProvider = NullCredentialProvider()

    @Throws(VipException::class)
    fun createCredential(
        activationCode: String, tokenPrefix: String, promise: Promise) = provider.createCredential(activationCode, tokenPrefix, promise)

    fun deleteCredential(credentialId: String) = provider.deleteCredential(credentialId)

    fun getCredential(username: String): Credential? = provider.getCredential(username)

    fun setProvider(provider: CredentialProvider) {
        this.provider = provider
    }

    fun storeCredentialId(credentialId: String) = provider.storeCredentialId(credentialId)

    fun getSecurityCode(credential: Credential): String? = provider.getSecurityCode(credential)

}
