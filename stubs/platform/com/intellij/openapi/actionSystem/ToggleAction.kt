// Stand-in for the IntelliJ Platform: an action that switches something on and off.
package com.intellij.openapi.actionSystem

import javax.swing.Icon

abstract class ToggleAction @JvmOverloads constructor(text: String? = null, description: String? = null, icon: Icon? = null) :
    AnAction(text, description, icon) {
    abstract fun isSelected(e: AnActionEvent): Boolean

    abstract fun setSelected(e: AnActionEvent, state: Boolean)

    override fun actionPerformed(e: AnActionEvent) = setSelected(e, !isSelected(e))

    override fun update(e: AnActionEvent) {
        e.presentation.isSelected = isSelected(e)
    }
}
