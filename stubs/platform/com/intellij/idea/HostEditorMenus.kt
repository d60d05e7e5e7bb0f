// Stand-in for the IntelliJ Platform (launcher): the host's Edit, Navigate, Code and Refactor menus, which run the
// text editor's code insight (EditorActions) on the selected editor, and the Settings item of the File menu.
package com.intellij.idea

import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.impl.text.EditorActions
import com.intellij.openapi.fileEditor.impl.text.EditorActions.Action
import com.intellij.openapi.fileEditor.impl.text.PlainTextEditor
import com.intellij.openapi.options.Configurable
import com.intellij.openapi.options.ShowSettingsUtil
import com.intellij.openapi.project.Project
import java.awt.Component
import javax.swing.JMenu
import javax.swing.JMenuItem
import javax.swing.KeyStroke
import javax.swing.event.MenuEvent
import javax.swing.event.MenuListener

class HostEditorMenus(private val project: Project, private val owner: () -> Component) {
    /** The text editor of the selected tab. */
    private fun selected(): PlainTextEditor? =
        (FileEditorManager.getInstance(project).selectedTextEditor as? PlainTextEditor.EditorImpl)?.owner

    fun menus(): List<JMenu> = listOf(
        menu("Edit", Action.FIND_USAGES),
        menu("Navigate", Action.DECLARATION, Action.STRUCTURE).apply {
            add(JMenuItem("Symbol / Module…").apply {
                accelerator = KeyStroke.getKeyStroke("ctrl alt shift N")
                addActionListener { EditorActions.gotoSymbol(project, owner()) }
            })
        },
        menu("Code", Action.COMPLETE, Action.INTENTIONS, Action.COMMENT, Action.REFORMAT).apply {
            addSeparator()
            add(menu("Folding", Action.EXPAND, Action.COLLAPSE, Action.EXPAND_ALL, Action.COLLAPSE_ALL))
        },
        menu("Refactor", Action.RENAME),
    )

    private fun menu(name: String, vararg actions: Action): JMenu = JMenu(name).apply {
        val items = actions.map { action ->
            JMenuItem(action.text).apply {
                accelerator = KeyStroke.getKeyStroke(action.key)
                addActionListener { selected()?.let { EditorActions.perform(it, action) } }
            }
        }
        items.forEach { add(it) }
        addMenuListener(object : MenuListener {
            override fun menuSelected(e: MenuEvent) {
                val editor = selected() != null
                items.forEach { it.isEnabled = editor }
            }

            // Enabled again once closed, so that the keys work whatever the menu showed last.
            override fun menuDeselected(e: MenuEvent) = items.forEach { it.isEnabled = true }
            override fun menuCanceled(e: MenuEvent) = items.forEach { it.isEnabled = true }
        })
    }

    companion object {
        /** File › Settings: the settings dialog on its first page. */
        fun showSettings(project: Project?) = ShowSettingsUtil.getInstance().showSettingsDialog(project, Configurable::class.java)
    }
}
