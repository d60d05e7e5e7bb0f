package cysara.license

/**
 * Where the lab's secret lives.
 */
interface SecretStore {
    /**
     * Null means no secret is stored; set(null) removes it.
     */
    fun get(): String?
    fun set(value: String?)
}
