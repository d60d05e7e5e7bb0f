// Stand-in for the IntelliJ Platform: an action that is DumbAware.
package com.intellij.openapi.project

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import javax.swing.Icon

abstract class DumbAwareAction @JvmOverloads constructor(text: String? = null, description: String? = null, icon: Icon? = null) :
    AnAction(text, description, icon), DumbAware {
    companion object {
        /** An action with [text] that runs [perform]. */
        @JvmStatic
        fun create(text: String?, perform: (AnActionEvent) -> Unit): DumbAwareAction = object : DumbAwareAction(text) {
            override fun actionPerformed(e: AnActionEvent) = perform(e)
        }
    }
}
