// Stand-in for the IntelliJ Platform: popups, as Swing popup menus.
package com.intellij.openapi.ui.popup

import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.Separator
import com.intellij.openapi.actionSystem.ex.ActionUtil
import com.intellij.ui.awt.RelativePoint
import java.awt.Component
import java.awt.Font
import javax.swing.JComponent
import javax.swing.JMenu
import javax.swing.JMenuItem
import javax.swing.JPopupMenu

interface JBPopup {
    /** The popup's component, laid out and ready to measure. */
    val content: JComponent

    /** Whether the popup shows. */
    val isVisible: Boolean

    fun show(point: RelativePoint)

    fun showUnderneathOf(component: Component)

    fun showInCenterOf(component: Component)

    fun cancel()
}

interface ListPopup : JBPopup

/** A popup menu showing a group's actions, each updated just before it is shown. */
class ActionGroupPopup internal constructor(
    title: String?,
    group: ActionGroup,
    private val dataContext: DataContext,
    private val place: String,
    private val showDisabled: Boolean,
) : ListPopup {
    private val menu = JPopupMenu()

    override val content: JComponent get() = menu

    override val isVisible: Boolean get() = menu.isVisible

    init {
        if (!title.isNullOrEmpty()) {
            menu.add(JMenuItem(title).apply { isEnabled = false; font = font.deriveFont(Font.BOLD) })
            menu.addSeparator()
        }
        fill(menu, group)
    }

    private fun fill(target: JComponent, group: ActionGroup) {
        for (action in group.getChildren(null)) {
            if (action is Separator) {
                (target as? JPopupMenu)?.addSeparator() ?: (target as? JMenu)?.addSeparator()
                continue
            }
            val event = AnActionEvent(dataContext, action.templatePresentation.clone(), place)
            if (!ActionUtil.update(action, event) || !event.presentation.isVisible) continue
            if (!showDisabled && !event.presentation.isEnabled) continue
            val item = if (action is ActionGroup && action.isPopup) JMenu(event.presentation.text).also { fill(it, action) }
                else if (action is ActionGroup) { fill(target, action); continue }
                else JMenuItem(event.presentation.text, event.presentation.icon).apply {
                    addActionListener { perform(action) }
                }
            item.isEnabled = event.presentation.isEnabled
            item.toolTipText = event.presentation.description
            target.add(item)
        }
    }

    private fun perform(action: AnAction) {
        ActionUtil.performAction(action, AnActionEvent(dataContext, action.templatePresentation.clone(), place))
    }

    override fun show(point: RelativePoint) = menu.show(point.component, point.point.x, point.point.y)

    override fun showUnderneathOf(component: Component) = menu.show(component, 0, component.height)

    override fun showInCenterOf(component: Component) =
        menu.show(component, (component.width - menu.preferredSize.width) / 2, (component.height - menu.preferredSize.height) / 2)

    /**
     * This stub only hides the Swing menu, unlike the platform's cancel, which also disposes the
     * popup.
     */
    override fun cancel() {
        menu.isVisible = false
    }
}

abstract class JBPopupFactory {
    enum class ActionSelectionAid { NUMBERING, ALPHA_NUMBERING, SPEEDSEARCH, MNEMONICS }

    /**
     * selectionAidMethod is ignored in this stub, so items get no numbers, letters or mnemonics,
     * unlike the platform's popup, which adds them when NUMBERING, ALPHA_NUMBERING or MNEMONICS is
     * given.
     */
    fun createActionGroupPopup(
        title: String?,
        actionGroup: ActionGroup,
        dataContext: DataContext,
        selectionAidMethod: ActionSelectionAid?,
        showDisabledActions: Boolean,
    ): ListPopup = ActionGroupPopup(title, actionGroup, dataContext, "Popup", showDisabledActions)

    /** A popup list of [items] to choose one from. */
    fun <T> createPopupChooserBuilder(items: List<T>): PopupChooserBuilder<T> =
        PopupChooserBuilder(com.intellij.ui.components.JBList(items))

    /** A popup showing [list]. */
    fun <T> createListPopupBuilder(list: javax.swing.JList<T>): PopupChooserBuilder<T> = PopupChooserBuilder(list)

    /** A popup showing a line of text. */
    fun createMessage(text: String): JBPopup = MenuPopup(javax.swing.JLabel(text).apply { border = javax.swing.BorderFactory.createEmptyBorder(4, 8, 4, 8) }, true)

    companion object {
        private val instance = object : JBPopupFactory() {}

        @JvmStatic
        fun getInstance(): JBPopupFactory = instance
    }
}
