// Stand-in for the IntelliJ Platform: a running process as the run console sees it: it is started by
// startNotify, passes its text to its listeners and reports its end once, with an exit code.
package com.intellij.execution.process

import com.intellij.openapi.util.Key
import java.io.OutputStream
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

abstract class ProcessHandler {
    private val listeners = CopyOnWriteArrayList<ProcessListener>()
    private val terminated = CountDownLatch(1)

    @Volatile
    var isStartNotified: Boolean = false
        private set

    @Volatile
    var isProcessTerminated: Boolean = false
        private set

    /** The exit code, once terminated. */
    @Volatile
    var exitCode: Int? = null
        private set

    fun addProcessListener(listener: ProcessListener) {
        listeners += listener
    }

    /** Starts the process; the runner calls it once the console is attached. */
    open fun startNotify() {
        isStartNotified = true
        listeners.forEach { it.startNotified() }
    }

    fun notifyTextAvailable(text: String, outputType: Key<*>) {
        listeners.forEach { it.onTextAvailable(text, outputType) }
    }

    /** Reports the end of the process, once. */
    protected fun notifyProcessTerminated(exitCode: Int) {
        synchronized(this) {
            if (isProcessTerminated) return
            isProcessTerminated = true
            this.exitCode = exitCode
        }
        listeners.forEach { it.processTerminated(exitCode) }
        terminated.countDown()
    }

    /** Stops the process (the console's Stop). */
    fun destroyProcess() {
        if (!isProcessTerminated) destroyProcessImpl()
    }

    fun detachProcess() {
        if (!isProcessTerminated) detachProcessImpl()
    }

    /** Waits for the end of the process; false when it has not ended within [timeoutMillis]. */
    fun waitFor(timeoutMillis: Long): Boolean = terminated.await(timeoutMillis, TimeUnit.MILLISECONDS)

    protected abstract fun destroyProcessImpl()

    protected abstract fun detachProcessImpl()

    abstract fun detachIsDefault(): Boolean

    abstract fun getProcessInput(): OutputStream?
}
