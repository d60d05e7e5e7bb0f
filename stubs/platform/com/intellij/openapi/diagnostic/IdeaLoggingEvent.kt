// Stand-in for the IntelliJ Platform: one logged error, as handed to an error reporter.
package com.intellij.openapi.diagnostic

open class IdeaLoggingEvent(val message: String?, val throwable: Throwable?, val data: Any?) {
    /** The throwable's stack trace as text, empty without one. */
    val throwableText: String
        get() = throwable?.stackTraceToString().orEmpty()

    override fun toString(): String = "$message: $throwableText"
}
