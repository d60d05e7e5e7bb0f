// Stand-in for the IntelliJ Platform: how an index key is compared and stored (the stand-in keeps keys in memory).
package com.intellij.util.io

interface KeyDescriptor<T> {
    fun getHashCode(value: T): Int = value.hashCode()
    fun isEqual(a: T, b: T): Boolean = a == b
}
