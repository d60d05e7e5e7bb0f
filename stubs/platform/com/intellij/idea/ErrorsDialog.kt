// Stand-in for the IntelliJ Platform (launcher): the list of errors logged in this run. An error thrown from the
// plug-in's code can be sent through the plug-in's error reporter (plugin.xml: errorHandler).
package com.intellij.idea

import com.intellij.diagnostic.AbstractMessage
import com.intellij.diagnostic.MessagePool
import com.intellij.ide.plugins.PluginUtil
import com.intellij.openapi.diagnostic.ErrorReportSubmitter
import com.intellij.openapi.diagnostic.IdeaLoggingEvent
import com.intellij.util.Consumer
import java.awt.BorderLayout
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.Font
import java.awt.Window
import javax.swing.BorderFactory
import javax.swing.DefaultListModel
import javax.swing.JButton
import javax.swing.JDialog
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JSplitPane
import javax.swing.JTextArea
import javax.swing.JTextField
import javax.swing.SwingUtilities

class ErrorsDialog(owner: Window?) {
    private val dialog = JDialog(owner, "Errors", java.awt.Dialog.ModalityType.APPLICATION_MODAL)
    private val model = DefaultListModel<AbstractMessage>()
    private val list = JList(model).apply {
        cellRenderer = javax.swing.ListCellRenderer<AbstractMessage> { _, value, _, selected, _ ->
            JLabel((if (value.isSubmitted) "✓ " else "") + (value.message ?: value.throwable.toString())).apply {
                isOpaque = true
                border = BorderFactory.createEmptyBorder(2, 4, 2, 4)
                if (selected) background = javax.swing.UIManager.getColor("List.selectionBackground")
            }
        }
    }
    private val trace = JTextArea().apply { isEditable = false; font = Font(Font.MONOSPACED, Font.PLAIN, 12) }
    private val info = JTextField()
    private val notice = JLabel()
    private val outcome = JLabel(" ")
    private val report = JButton()

    private val reporter: ErrorReportSubmitter? =
        PluginXml.extensions<ErrorReportSubmitter>("com.intellij.errorHandler").firstOrNull()

    init {
        MessagePool.getInstance().getFatalErrors().forEach { model.addElement(it) }
        list.addListSelectionListener { selected() }
        report.addActionListener { submit() }
        val details = JPanel(BorderLayout(0, 6)).apply {
            add(JScrollPane(trace), BorderLayout.CENTER)
            add(JPanel(BorderLayout(0, 4)).apply {
                add(JPanel(BorderLayout(6, 0)).apply { add(JLabel("Additional information:"), BorderLayout.WEST); add(info) }, BorderLayout.NORTH)
                add(notice, BorderLayout.CENTER)
                add(JPanel(BorderLayout()).apply {
                    add(outcome, BorderLayout.CENTER)
                    add(JPanel(FlowLayout(FlowLayout.RIGHT)).apply {
                        add(report)
                        add(JButton("Clear All").apply { addActionListener { MessagePool.getInstance().clearErrors(); this@ErrorsDialog.model.clear(); this@ErrorsDialog.selected() } })
                        add(JButton("Close").apply { addActionListener { dialog.dispose() } })
                    }, BorderLayout.EAST)
                }, BorderLayout.SOUTH)
            }, BorderLayout.SOUTH)
        }
        dialog.contentPane = JSplitPane(JSplitPane.VERTICAL_SPLIT, JScrollPane(list), details).apply {
            border = BorderFactory.createEmptyBorder(8, 8, 8, 8)
            dividerLocation = 160
        }
        dialog.size = Dimension(900, 600)
        dialog.setLocationRelativeTo(owner)
        if (model.size() > 0) list.selectedIndex = model.size() - 1 else selected()
    }

    fun show() {
        dialog.isVisible = true
    }

    private fun selected() {
        val message = list.selectedValue
        trace.text = message?.throwable?.stackTraceToString().orEmpty()
        trace.caretPosition = 0
        val ours = message != null && PluginUtil.getInstance().findPluginId(message.throwable) != null
        report.isVisible = ours && reporter != null
        report.isEnabled = message?.isSubmitted == false
        report.text = reporter?.getReportActionText() ?: "Report"
        notice.text = if (ours) reporter?.getPrivacyNoticeText()?.let { "<html>$it</html>" } ?: "" else ""
        outcome.text = message?.submissionInfo?.let { "Report: ${it.status}" } ?: " "
    }

    private fun submit() {
        val message = list.selectedValue ?: return
        val submitter = reporter ?: return
        report.isEnabled = false
        outcome.text = "Sending…"
        val event = IdeaLoggingEvent(message.message, message.throwable, message)
        val accepted = submitter.submit(arrayOf(event), info.text.ifBlank { null }, dialog, Consumer { result ->
            message.setSubmitted(result)
            SwingUtilities.invokeLater { list.repaint(); if (list.selectedValue === message) selected() }
        })
        if (!accepted) {
            outcome.text = "The reporter did not take the report."
            report.isEnabled = true
        }
    }
}
