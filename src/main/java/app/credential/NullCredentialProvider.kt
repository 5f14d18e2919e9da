/*
 * Implements every provider operation as a no-op: lookups and security codes return null, and all
 * other calls are ignored.
 */
package app.credential

import app.credential2.Credential
import com.facebook.react.bridge.Promise

class NullCredentialProvider : CredentialProvider {
    override fun getCredential(username: String): Credential? {
        return null;
    }

    override fun deleteCredential(credentialId: String) {
    }

    /**
     * The promise is neither resolved nor rejected, so a caller awaiting it gets no result.
     */
    override fun createCredential(activationCode: String, tokenPrefix: String, promise: Promise) {
    }

    override fun getSecurityCode(credential: Credential): String? {
        return null;
    }

    override fun storeCredentialId(credentialId: String) {
    }

}
