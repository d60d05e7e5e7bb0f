// Stand-in for the IntelliJ Platform: a read action. The stand-in has no read/write lock, so it just runs.
package com.intellij.openapi.application

import com.intellij.openapi.util.ThrowableComputable

object ReadAction {
    @JvmStatic
    fun <T, E : Throwable> compute(action: ThrowableComputable<T, E>): T = action.compute()

    @JvmStatic
    fun <E : Throwable> run(action: com.intellij.util.ThrowableRunnable<E>) = action.run()
}

/** Runs [action] as a read action (suspending form). */
suspend fun <T> readAction(action: () -> T): T = action()

/** Runs [action] as a blocking read action. */
fun <T> runReadActionBlocking(action: () -> T): T = action()
