// Stand-in for the IntelliJ Platform: the progress of a running task, and its cancel flag.
package com.intellij.openapi.progress

interface ProgressIndicator {
    var text: String?
    var text2: String?
    var fraction: Double
    var isIndeterminate: Boolean
    val isCanceled: Boolean
    val isRunning: Boolean

    fun cancel()

    /** Throws ProcessCanceledException once the task is cancelled. */
    fun checkCanceled()
}

/** Stand-in for the IntelliJ Platform: a plain indicator that remembers what it is told. */
open class ProgressIndicatorBase : ProgressIndicator {
    @Volatile override var text: String? = null
        set(value) { field = value; changed() }
    @Volatile override var text2: String? = null
        set(value) { field = value; changed() }
    @Volatile override var fraction: Double = 0.0
        set(value) { field = value; changed() }
    @Volatile override var isIndeterminate: Boolean = true
        set(value) { field = value; changed() }
    @Volatile override var isCanceled: Boolean = false
        protected set
    @Volatile override var isRunning: Boolean = false
        internal set

    /** Called on every change, for whatever shows the progress. */
    @Volatile var onChange: () -> Unit = {}

    private fun changed() = onChange()

    override fun cancel() {
        isCanceled = true
        changed()
    }

    override fun checkCanceled() {
        if (isCanceled) throw ProcessCanceledException()
    }
}
