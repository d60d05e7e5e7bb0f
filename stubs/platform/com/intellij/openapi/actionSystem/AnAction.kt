// Stand-in for the IntelliJ Platform: a command the user can run from a menu, popup or toolbar.
package com.intellij.openapi.actionSystem

import javax.swing.Icon

abstract class AnAction @JvmOverloads constructor(text: String? = null, description: String? = null, icon: Icon? = null) {
    /** The presentation every event's presentation starts from. */
    val templatePresentation: Presentation = Presentation(text, description, icon)

    /** The keys that run this action. */
    var shortcutSet: ShortcutSet = CustomShortcutSet.EMPTY

    /** Runs this action when a key of [shortcutSet] is pressed while the focus is within [component]. */
    fun registerCustomShortcutSet(shortcutSet: ShortcutSet, component: javax.swing.JComponent?) {
        this.shortcutSet = shortcutSet
        component ?: return
        val key = Any()
        // Only each shortcut's first keystroke is bound, so a two-stroke shortcut fires on its
        // first key; the platform waits for the second.
        shortcutSet.shortcuts.forEach {
            component.getInputMap(javax.swing.JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(it.firstKeyStroke, key)
        }
        component.actionMap.put(key, object : javax.swing.AbstractAction() {
            override fun actionPerformed(e: java.awt.event.ActionEvent) {
                val context = com.intellij.ide.DataManager.getInstance().getDataContext(component)
                com.intellij.openapi.actionSystem.ex.ActionUtil.performAction(this@AnAction, AnActionEvent(context, templatePresentation.clone(), "keyboard shortcut"))
            }
        })
    }

    /** Sets the event's presentation (text, enabled, visible) for the current state. */
    open fun update(e: AnActionEvent) {}

    abstract fun actionPerformed(e: AnActionEvent)

    /** The thread update runs on. The stand-in runs every update on the Swing event thread. */
    open fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

    override fun toString(): String = "${javaClass.name}(${templatePresentation.text})"
}

/** Stand-in for the IntelliJ Platform: the thread an action's update runs on. */
enum class ActionUpdateThread { BGT, EDT }
