package cysara.license

import com.intellij.credentialStore.CredentialAttributes
import com.intellij.credentialStore.Credentials
import com.intellij.ide.passwordSafe.PasswordSafe

/**
 * Keeps the secret in the IDE's PasswordSafe, which is looked up at call time.
 */
class PasswordSafeStore(private val attributes: CredentialAttributes) : SecretStore {
    /**
     * Returns null when nothing has been stored for these attributes.
     */
    override fun get(): String? = PasswordSafe.instance.getPassword(attributes)

    override fun set(value: String?) {
        // Null clears the stored entry; the user name is always "lab".
        val credentials = value?.let { Credentials("lab", it) }
        PasswordSafe.instance.set(attributes, credentials)
    }
}
