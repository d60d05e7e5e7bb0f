package cysara.run

import java.util.concurrent.atomic.AtomicBoolean

/** One job at a time, IDE-wide. */
object CysaraJobLock {
    private val busy = AtomicBoolean(false)
    fun isBusy(): Boolean = busy.get()
    /**
     * Succeeds for exactly one caller until release is called; every other caller gets false.
     */
    fun tryAcquire(): Boolean = busy.compareAndSet(false, true)
    fun release() = busy.set(false)
}
