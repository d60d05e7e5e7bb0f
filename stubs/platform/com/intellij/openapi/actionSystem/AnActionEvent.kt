// Stand-in for the IntelliJ Platform: one invocation (or update) of an action.
package com.intellij.openapi.actionSystem

import com.intellij.openapi.project.Project
import java.awt.event.InputEvent

class AnActionEvent(
    val dataContext: DataContext,
    val presentation: Presentation,
    val place: String,
    val inputEvent: InputEvent? = null,
) {
    val project: Project? get() = getData(CommonDataKeys.PROJECT)

    fun <T> getData(key: DataKey<T>): T? = key.getData(dataContext)

    companion object {
        // The uiKind argument is ignored here, while the platform's event keeps it.
        @JvmStatic
        fun createEvent(
            action: AnAction,
            dataContext: DataContext,
            presentation: Presentation?,
            place: String,
            uiKind: ActionUiKind,
            event: InputEvent?,
        ): AnActionEvent = AnActionEvent(dataContext, presentation ?: action.templatePresentation.clone(), place, event)
    }
}

/** Stand-in for the IntelliJ Platform: whether an invoked action ran. */
class AnActionResult private constructor(val isPerformed: Boolean, val failure: Throwable?) {
    companion object {
        @JvmField val PERFORMED = AnActionResult(true, null)
        @JvmField val IGNORED = AnActionResult(false, null)

        @JvmStatic
        fun failed(cause: Throwable) = AnActionResult(false, cause)
    }
}
