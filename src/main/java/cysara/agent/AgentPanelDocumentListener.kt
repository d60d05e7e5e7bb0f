/*
 * Asks the panel to refresh its slash-command suggestions after text is inserted or removed,
 * deferred with invokeLater so the check runs after the document change completes; attribute
 * changes do nothing.
 */
package cysara.agent

import javax.swing.SwingUtilities
import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener

/** Typing in the input box drives the command palette. */
internal class AgentPanelDocumentListener(private val panel: AgentPanel) : DocumentListener {
    override fun insertUpdate(e: DocumentEvent) {
        SwingUtilities.invokeLater { panel.suggestCommands() }
    }
    override fun removeUpdate(e: DocumentEvent) {
        SwingUtilities.invokeLater { panel.suggestCommands() }
    }
    override fun changedUpdate(e: DocumentEvent) {}
}
