// Stand-in for the IntelliJ Platform: stored secrets, kept in passwords.properties in the config folder,
// readable by the owner only.
package com.intellij.ide.passwordSafe

import com.intellij.credentialStore.CredentialAttributes
import com.intellij.credentialStore.Credentials
import com.intellij.openapi.application.PathManager
import java.nio.file.Files
import java.nio.file.Paths
import java.nio.file.attribute.PosixFilePermissions
import java.util.Properties

/**
 * Secrets go to a properties file here; the platform keeps them in the system's credential store
 * or a KeePass database.
 */
class PasswordSafe private constructor() {
    /** In the config folder of the moment (a test's application may have its own). */
    private val file get() = Paths.get(PathManager.getConfigPath(), "passwords.properties")

    @Synchronized
    fun get(attributes: CredentialAttributes): Credentials? {
        val values = load()
        val password = values.getProperty(key(attributes, "password")) ?: return null
        return Credentials(values.getProperty(key(attributes, "user")), password)
    }

    fun getPassword(attributes: CredentialAttributes): String? = get(attributes)?.getPasswordAsString()

    /** Stores [credentials] under [attributes]; null removes them. */
    @Synchronized
    fun set(attributes: CredentialAttributes, credentials: Credentials?) {
        val values = load()
        if (credentials?.getPasswordAsString() == null) {
            values.remove(key(attributes, "user"))
            values.remove(key(attributes, "password"))
        } else {
            credentials.userName?.let { values.setProperty(key(attributes, "user"), it) } ?: values.remove(key(attributes, "user"))
            values.setProperty(key(attributes, "password"), credentials.getPasswordAsString())
        }
        if (!Files.exists(file)) {
            Files.createFile(file)
            runCatching { Files.setPosixFilePermissions(file, PosixFilePermissions.fromString("rw-------")) }
        }
        Files.newOutputStream(file).use { values.store(it, "Stand-in PasswordSafe") }
    }

    private fun key(attributes: CredentialAttributes, part: String) =
        listOfNotNull(attributes.serviceName, attributes.userName).joinToString("|") + "." + part

    private fun load() = Properties().apply {
        if (Files.exists(file)) Files.newInputStream(file).use { load(it) }
    }

    companion object {
        @JvmStatic
        val instance: PasswordSafe by lazy { PasswordSafe() }
    }
}
