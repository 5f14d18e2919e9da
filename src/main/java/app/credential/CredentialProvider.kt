/*
 * Declares the operations CredentialManager delegates: looking up a credential by username,
 * creating and deleting credentials, storing an id and generating a security code.
 */
package app.credential

import app.credential2.Credential
import app.credential2.VipException
import com.facebook.react.bridge.Promise

interface CredentialProvider {

    fun getCredential(username: String): Credential?

    fun deleteCredential(credentialId: String)

    /**
     * Creation reports its outcome through the promise, not a return value.
     */
    @Throws(VipException::class)
    fun createCredential(
        activationCode: String, tokenPrefix: String, promise: Promise
    )

    fun getSecurityCode(credential: Credential): String?

    fun storeCredentialId(credentialId: String)

}
