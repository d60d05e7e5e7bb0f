// Stand-in for the IntelliJ Platform: a predicate.
package com.intellij.openapi.util

fun interface Condition<T> {
    fun value(t: T): Boolean
}
