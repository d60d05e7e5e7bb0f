// Stand-in for the IntelliJ Platform: makes a project's text console with its filters.
package com.intellij.execution.filters

import com.intellij.execution.impl.ConsoleViewImpl
import com.intellij.execution.ui.ConsoleView
import com.intellij.openapi.project.Project

class TextConsoleBuilder internal constructor(private val project: Project) {
    private val filters = mutableListOf<Filter>()

    fun addFilter(filter: Filter) {
        filters += filter
    }

    val console: ConsoleView get() = ConsoleViewImpl(project, filters.toList())
}

class TextConsoleBuilderFactory private constructor() {
    fun createBuilder(project: Project): TextConsoleBuilder = TextConsoleBuilder(project)

    companion object {
        private val instance = TextConsoleBuilderFactory()

        @JvmStatic
        fun getInstance(): TextConsoleBuilderFactory = instance
    }
}
