package app.credential

import android.content.Context

/**
 * Creates a vault-backed provider, gives it the context and installs it into CredentialManager.
 */
fun CredentialManager.installVaultProvider(context: Context) {
    val provider = VaultCredentialProvider()
    provider.setContext(context)
    this.setProvider(provider)
}
