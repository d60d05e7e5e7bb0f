// Stand-in for the IntelliJ Platform: told of a process's text and its end (the console listens).
package com.intellij.execution.process

import com.intellij.openapi.util.Key

/**
 * The platform passes a ProcessEvent to these methods; this stub passes the text and the exit code
 * directly.
 */
interface ProcessListener {
    fun onTextAvailable(text: String, outputType: Key<*>) {}

    fun processTerminated(exitCode: Int) {}
}
