package cysara.agent

import java.util.concurrent.CopyOnWriteArrayList

/**
 * A cancellation token for a single request. Long-running work should poll
 * [isCancelled] — or call [check] — and stop promptly when it becomes true.
 */
public class AcpCancellation {
    private val listeners = CopyOnWriteArrayList<() -> Unit>()

    /**
     * Volatile so polling threads see the cancel.
     */
    @Volatile
    public var isCancelled: Boolean = false
        private set

    /** Throw if the request has been cancelled. Call this inside long-running loops. */
    public fun check() {
        if (isCancelled) throw AcpException("Request cancelled", AcpException.REQUEST_CANCELLED)
    }

    /** Register a callback fired once when cancellation happens (or immediately if already cancelled). */
    public fun onCancel(listener: () -> Unit) {
        if (isCancelled) listener() else listeners.add(listener)
    }

    /**
     * Errors are swallowed so one failing listener cannot stop the rest; the guard above keeps
     * repeat cancels from firing them again.
     */
    internal fun cancel() {
        if (!isCancelled) {
            isCancelled = true
            listeners.forEach { runCatching { it() } }
        }
    }
}
