// Stand-in for the IntelliJ Platform: told of a process's start, its text and its end (the console listens).
package com.intellij.execution.process

import com.intellij.openapi.util.Key

interface ProcessListener {
    fun startNotified() {}

    fun onTextAvailable(text: String, outputType: Key<*>) {}

    fun processTerminated(exitCode: Int) {}
}
