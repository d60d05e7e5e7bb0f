// Stand-in for the IntelliJ Platform: runs requests after a delay, on the Swing event thread or a pooled
// thread; pending requests are dropped when cancelled or when the parent is disposed.
package com.intellij.util

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import com.intellij.util.concurrency.AppExecutorUtil
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import javax.swing.SwingUtilities

class Alarm(private val threadToUse: ThreadToUse, parentDisposable: Disposable?) : Disposable {
    enum class ThreadToUse { SWING_THREAD, POOLED_THREAD }

    private val pending = CopyOnWriteArrayList<Future<*>>()

    @Volatile
    var isDisposed: Boolean = false
        private set

    init {
        parentDisposable?.let { Disposer.register(it, this) }
    }

    fun addRequest(request: Runnable, delayMillis: Int) = addRequest(request, delayMillis.toLong())

    fun addRequest(request: Runnable, delayMillis: Long) {
        if (isDisposed) return
        lateinit var future: Future<*>
        future = AppExecutorUtil.getAppScheduledExecutorService().schedule({
            pending -= future
            if (isDisposed) return@schedule
            when (threadToUse) {
                ThreadToUse.SWING_THREAD -> SwingUtilities.invokeLater { if (!isDisposed && !future.isCancelled) request.run() }
                // This runs on one of the scheduler's two threads, so two pooled requests can
                // overlap; the platform's Alarm hands them to its own pool, one at a time.
                ThreadToUse.POOLED_THREAD -> request.run()
            }
        }, delayMillis, TimeUnit.MILLISECONDS)
        pending += future
    }

    fun cancelAllRequests(): Int {
        val cancelled = pending.count { it.cancel(false) }
        pending.clear()
        return cancelled
    }

    override fun dispose() {
        isDisposed = true
        cancelAllRequests()
    }
}
