// Stand-in for the IntelliJ Platform: a computation that may throw.
package com.intellij.openapi.util

fun interface ThrowableComputable<T, E : Throwable> {
    fun compute(): T
}
