package cysara.course

import com.intellij.credentialStore.CredentialAttributes
import com.intellij.credentialStore.generateServiceName
import java.util.Base64
import cysara.license.PasswordSafeStore
import cysara.license.SecretStore

/**
 * The per-install random 32-byte course pack key, kept Base64-encoded in Password Safe.
 * A missing, unreadable or wrong-sized stored key is replaced by a new one.
 */
object CourseKey {
    /**
     * Left internal and mutable so another SecretStore can be swapped in before the first get().
     */
    internal var store: SecretStore = PasswordSafeStore(
        CredentialAttributes(generateServiceName("CYSARA Coder", "courses")),
    )

    @Volatile private var key: ByteArray? = null

    /** The course pack key, generating + persisting it on first use. */
    fun get(): ByteArray {
        key?.let { return it }
        synchronized(this) {
            key?.let { return it }
            // A decode failure is treated like an absent key, so a corrupt entry is silently
            // overwritten below.
            val stored = runCatching { store.get()?.let(Base64.getDecoder()::decode) }.getOrNull()
            // For example a stored 16-byte value fails the size check and is replaced with a fresh
            // 32-byte key.
            val k = if (stored != null && stored.size == 32) stored
                    else LessonPacks.newKey().also { store.set(Base64.getEncoder().encodeToString(it)) }
            key = k
            return k
        }
    }
}
