// Stand-in for the IntelliJ Platform: the name of a file-based index.
package com.intellij.util.indexing

class ID<K, V> private constructor(val name: String) {
    override fun toString(): String = name

    companion object {
        private val ids = java.util.concurrent.ConcurrentHashMap<String, ID<*, *>>()

        @JvmStatic
        @Suppress("UNCHECKED_CAST")
        fun <K, V> create(name: String): ID<K, V> = ids.getOrPut(name) { ID<K, V>(name) } as ID<K, V>
    }
}
