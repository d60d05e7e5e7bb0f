package cysara.core

import java.util.concurrent.CancellationException

import cysara.CysaraBundle

/**
 * Cooperative cancellation for long-running operations. The operations only call
 * [isCancelled] / [check].
 */
fun interface Cancellation {
    fun isCancelled(): Boolean

    /** Throws a [CancellationException] if this build was cancelled. */
    fun check() {
        // Throwing the standard CancellationException lets callers tell a user abort apart from a
        // tool failure.
        if (isCancelled()) throw CancellationException(CysaraBundle.message("core.process.cancelled"))
    }

    companion object {
        /** Never cancelled - the default source for callers with no cooperative abort. */
        val NONE = Cancellation { false }
    }
}
