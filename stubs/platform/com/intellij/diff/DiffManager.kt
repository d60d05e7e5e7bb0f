// Stand-in for the IntelliJ Platform: shows diffs: two read-only text panes side by side, the changed lines
// marked (removed on the left, added on the right).
package com.intellij.diff

import com.intellij.diff.comparison.ComparisonManager
import com.intellij.diff.comparison.ComparisonPolicy
import com.intellij.diff.contents.DocumentContent
import com.intellij.diff.requests.DiffRequest
import com.intellij.diff.requests.SimpleDiffRequest
import com.intellij.openapi.Disposable
import com.intellij.openapi.progress.DumbProgressIndicator
import com.intellij.openapi.project.Project
import java.awt.BorderLayout
import java.awt.Color
import java.awt.Font
import java.awt.GridLayout
import java.awt.KeyboardFocusManager
import java.awt.Window
import javax.swing.BorderFactory
import javax.swing.JComponent
import javax.swing.JDialog
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JTextArea
import javax.swing.SwingUtilities
import javax.swing.text.DefaultHighlighter

class DiffManager private constructor() {
    /** Shows [request] in a window of its own. */
    fun showDiff(project: Project?, request: DiffRequest) {
        if (!SwingUtilities.isEventDispatchThread()) return SwingUtilities.invokeLater { showDiff(project, request) }
        val panel = DiffRequestPanel().apply { setRequest(request) }
        JDialog(KeyboardFocusManager.getCurrentKeyboardFocusManager().activeWindow).apply {
            title = request.title ?: "Diff"
            contentPane = panel.component
            setSize(900, 600)
            setLocationRelativeTo(owner)
            isVisible = true
        }
    }

    /** A panel to show requests in, released with [parent]. */
    fun createRequestPanel(project: Project?, parent: Disposable, window: Window?): DiffRequestPanel = DiffRequestPanel()

    companion object {
        private val instance = DiffManager()

        @JvmStatic
        fun getInstance(): DiffManager = instance
    }
}

/**
 * Nothing disposes this panel: createRequestPanel ignores its parent and window, unlike the
 * platform, which registers the new panel as a child of parent.
 */
class DiffRequestPanel internal constructor() {
    private val panel = JPanel(BorderLayout())

    val component: JComponent get() = panel

    fun setRequest(request: DiffRequest?) {
        panel.removeAll()
        // Only a SimpleDiffRequest whose sides are DocumentContent shows text here; any other
        // request or content shows as two empty sides, where the platform has viewers for other
        // kinds of request and content.
        val simple = request as? SimpleDiffRequest
        val left = (simple?.content1 as? DocumentContent)?.document?.text.orEmpty()
        val right = (simple?.content2 as? DocumentContent)?.document?.text.orEmpty()
        val fragments = ComparisonManager.getInstance().compareLines(left, right, ComparisonPolicy.DEFAULT, DumbProgressIndicator.INSTANCE)
        val removed = pane(left, fragments.map { it.startLine1 until it.endLine1 }, Color(0xFF, 0xDC, 0xDC))
        val added = pane(right, fragments.map { it.startLine2 until it.endLine2 }, Color(0xD7, 0xF5, 0xDC))
        panel.add(JPanel(GridLayout(1, 2, 4, 0)).apply {
            add(side(simple?.title1, removed))
            add(side(simple?.title2, added))
        }, BorderLayout.CENTER)
        panel.revalidate()
        panel.repaint()
    }

    private fun side(title: String?, text: JTextArea) = JPanel(BorderLayout()).apply {
        add(JLabel(title ?: " ").apply { border = BorderFactory.createEmptyBorder(2, 4, 2, 4) }, BorderLayout.NORTH)
        add(JScrollPane(text), BorderLayout.CENTER)
    }

    private fun pane(text: String, changed: List<IntRange>, color: Color) = JTextArea(text).apply {
        isEditable = false
        font = Font(Font.MONOSPACED, Font.PLAIN, 12)
        val painter = DefaultHighlighter.DefaultHighlightPainter(color)
        for (range in changed) {
            if (range.isEmpty()) continue
            val start = runCatching { getLineStartOffset(range.first) }.getOrNull() ?: continue
            val end = runCatching { getLineEndOffset(range.last) }.getOrDefault(document.length)
            highlighter.addHighlight(start, end, painter)
        }
        caretPosition = 0
    }
}
