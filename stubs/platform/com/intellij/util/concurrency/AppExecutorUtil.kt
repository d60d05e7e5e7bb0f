// Stand-in for the IntelliJ Platform: the application's pooled threads and its scheduler.
package com.intellij.util.concurrency

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ThreadFactory
import java.util.concurrent.atomic.AtomicInteger

object AppExecutorUtil {
    private fun threads(name: String): ThreadFactory {
        val count = AtomicInteger()
        return ThreadFactory { r -> Thread(r, "$name ${count.incrementAndGet()}").apply { isDaemon = true } }
    }

    private val pool: ExecutorService = Executors.newCachedThreadPool(threads("ApplicationImpl pooled thread"))
    /**
     * Delayed tasks run on these two threads; the platform hands them to pooled threads.
     */
    private val scheduler: ScheduledExecutorService = Executors.newScheduledThreadPool(2, threads("AppScheduledExecutor"))

    @JvmStatic fun getAppExecutorService(): ExecutorService = pool
    @JvmStatic fun getAppScheduledExecutorService(): ScheduledExecutorService = scheduler
}
