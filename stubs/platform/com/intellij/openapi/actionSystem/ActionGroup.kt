// Stand-in for the IntelliJ Platform: actions grouped as a menu (popup) or a section of one.
package com.intellij.openapi.actionSystem

import javax.swing.Icon

abstract class ActionGroup @JvmOverloads constructor(text: String? = null, description: String? = null, icon: Icon? = null) :
    AnAction(text, description, icon) {
    /** Shown as a submenu of its own rather than inline in its parent. */
    var isPopup: Boolean = false

    abstract fun getChildren(e: AnActionEvent?): Array<AnAction>

    override fun actionPerformed(e: AnActionEvent) {}
}

/** Stand-in for the IntelliJ Platform: a group holding a list of actions. */
open class DefaultActionGroup(vararg actions: AnAction) : ActionGroup() {
    private val children = actions.toMutableList()

    constructor(name: String?, popup: Boolean) : this() {
        templatePresentation.text = name
        isPopup = popup
    }

    fun add(action: AnAction) {
        children += action
    }

    fun addSeparator() {
        children += Separator.getInstance()
    }

    fun remove(action: AnAction) {
        children -= action
    }

    val childActionsOrStubs: Array<AnAction> get() = children.toTypedArray()

    val childrenCount: Int get() = children.size

    override fun getChildren(e: AnActionEvent?): Array<AnAction> = children.toTypedArray()
}

/** Stand-in for the IntelliJ Platform: a separator line between actions. */
class Separator @JvmOverloads constructor(val text: String? = null) : AnAction(text) {
    override fun actionPerformed(e: AnActionEvent) {}

    companion object {
        private val instance = Separator()

        @JvmStatic
        fun getInstance(): Separator = instance
    }
}
