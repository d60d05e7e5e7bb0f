// Stand-in for the IntelliJ Platform: a piece of work that may throw.
package com.intellij.util

fun interface ThrowableRunnable<E : Throwable> {
    fun run()
}
