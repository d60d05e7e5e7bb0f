// Stand-in for the IntelliJ Platform: a running process as the run console sees it: it is started by
// startNotify, passes its text to its listeners and reports its end once, with an exit code.
package com.intellij.execution.process

import com.intellij.openapi.util.Key
import java.io.OutputStream
import java.util.concurrent.CopyOnWriteArrayList

abstract class ProcessHandler {
    private val listeners = CopyOnWriteArrayList<ProcessListener>()

    @Volatile
    var isStartNotified: Boolean = false
        private set

    @Volatile
    var isProcessTerminated: Boolean = false
        private set

    fun addProcessListener(listener: ProcessListener) {
        listeners += listener
    }

    /** Starts the process; the runner calls it once the console is attached. */
    open fun startNotify() {
        isStartNotified = true
    }

    fun notifyTextAvailable(text: String, outputType: Key<*>) {
        listeners.forEach { it.onTextAvailable(text, outputType) }
    }

    /** Reports the end of the process, once. */
    protected fun notifyProcessTerminated(exitCode: Int) {
        synchronized(this) {
            if (isProcessTerminated) return
            isProcessTerminated = true
        }
        listeners.forEach { it.processTerminated(exitCode) }
    }

    /** Stops the process (the console's Stop). */
    fun destroyProcess() {
        if (!isProcessTerminated) destroyProcessImpl()
    }

    protected abstract fun destroyProcessImpl()

    protected abstract fun detachProcessImpl()

    abstract fun detachIsDefault(): Boolean

    abstract fun getProcessInput(): OutputStream?
}
