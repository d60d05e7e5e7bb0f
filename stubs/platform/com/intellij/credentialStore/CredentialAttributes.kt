// Stand-in for the IntelliJ Platform: the key of a stored secret, and the secret.
package com.intellij.credentialStore

data class CredentialAttributes @JvmOverloads constructor(val serviceName: String, val userName: String? = null)

class Credentials(val userName: String?, password: String?) {
    private val secret: String? = password

    fun getPasswordAsString(): String? = secret
}

/** The service name of a secret of [subsystem] under [key]. */
fun generateServiceName(subsystem: String, key: String): String = "$subsystem — $key"
