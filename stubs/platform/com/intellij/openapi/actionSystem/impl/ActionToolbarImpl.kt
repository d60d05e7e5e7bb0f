// Stand-in for the IntelliJ Platform: the toolbar of ActionManager.createActionToolbar: one button per action
// of the group; the buttons follow each action's update, and run the action in the data context of the
// target component.
package com.intellij.openapi.actionSystem.impl

import com.intellij.ide.DataManager
import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.ActionToolbar
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.Separator
import com.intellij.openapi.actionSystem.ex.ActionUtil
import java.awt.event.HierarchyEvent
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JToolBar
import javax.swing.SwingConstants
import javax.swing.Timer

class ActionToolbarImpl(private val place: String, group: ActionGroup, horizontal: Boolean) : ActionToolbar {
    private val buttons = mutableListOf<Pair<AnAction, JButton>>()
    private val bar = JToolBar(if (horizontal) SwingConstants.HORIZONTAL else SwingConstants.VERTICAL).apply { isFloatable = false }
    private var target: JComponent? = null
    private val updates = Timer(500) { update() }

    init {
        // The group's children are read only once, at construction, so actions added to the group
        // later never get a button, unlike the platform toolbar, which reads the group again on
        // each update.
        fill(group.getChildren(null))
        bar.addHierarchyListener { e ->
            if (e.changeFlags and HierarchyEvent.SHOWING_CHANGED.toLong() != 0L) {
                if (bar.isShowing) updates.start() else updates.stop()
            }
        }
        update()
    }

    override fun getComponent(): JComponent = bar

    override fun getTargetComponent(): JComponent? = target

    override fun setTargetComponent(component: JComponent?) {
        target = component
    }

    /**
     * The update runs at once, on the calling thread, whereas the platform's updateActionsAsync
     * only schedules it.
     */
    override fun updateActionsAsync() = update()

    private fun fill(actions: Array<AnAction>) {
        for (action in actions) {
            when {
                action is Separator -> bar.addSeparator()
                action is ActionGroup && !action.isPopup -> fill(action.getChildren(null))
                else -> {
                    val presentation = action.templatePresentation
                    val button = JButton(presentation.icon).apply {
                        if (presentation.icon == null) text = presentation.text
                        toolTipText = presentation.text
                        isFocusable = false
                        addActionListener { ActionUtil.performAction(action, event(action)) }
                    }
                    buttons += action to button
                    bar.add(button)
                }
            }
        }
    }

    private fun event(action: AnAction) =
        AnActionEvent(DataManager.getInstance().getDataContext(target ?: bar), action.templatePresentation.clone(), place)

    private fun update() {
        for ((action, button) in buttons) {
            val event = event(action)
            if (!ActionUtil.update(action, event)) continue
            button.isEnabled = event.presentation.isEnabled
            button.isVisible = event.presentation.isVisible
            button.toolTipText = event.presentation.text
            event.presentation.icon?.let { button.icon = it }
        }
    }
}
