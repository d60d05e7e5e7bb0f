// Stand-in for the IntelliJ Platform: the text console: the attached process's text in a read-only text
// pane (standard error in red, the host's own lines in grey); each finished line goes through the filters,
// and the links they give open on a click.
package com.intellij.execution.impl

import com.intellij.execution.filters.Filter
import com.intellij.execution.filters.HyperlinkInfo
import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.process.ProcessListener
import com.intellij.execution.process.ProcessOutputTypes
import com.intellij.execution.ui.ConsoleView
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import java.awt.Color
import java.awt.Cursor
import java.awt.Font
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.JComponent
import javax.swing.JScrollPane
import javax.swing.JTextPane
import javax.swing.SwingUtilities
import javax.swing.text.SimpleAttributeSet
import javax.swing.text.StyleConstants

class ConsoleViewImpl(private val project: Project, private val filters: List<Filter>) : ConsoleView {
    private class Link(val start: Int, val end: Int, val info: HyperlinkInfo)

    private val pane = JTextPane().apply {
        isEditable = false
        font = Font(Font.MONOSPACED, Font.PLAIN, 13)
    }
    private val links = mutableListOf<Link>()

    /** Where the line being printed starts in the document. */
    private var lineStart = 0

    override val component: JComponent = JScrollPane(pane)

    init {
        pane.addMouseListener(object : MouseAdapter() {
            override fun mouseClicked(e: MouseEvent) {
                val link = linkAt(e) ?: return
                try {
                    link.info.navigate(project)
                } catch (t: Throwable) {
                    LOG.error("console link failed", t)
                }
            }
        })
        pane.addMouseMotionListener(object : MouseAdapter() {
            override fun mouseMoved(e: MouseEvent) {
                pane.cursor = if (linkAt(e) != null) Cursor.getPredefinedCursor(Cursor.HAND_CURSOR) else Cursor.getDefaultCursor()
            }
        })
    }

    private fun linkAt(e: MouseEvent): Link? {
        val offset = pane.viewToModel2D(e.point)
        return links.firstOrNull { offset >= it.start && offset < it.end }
    }

    override fun attachToProcess(processHandler: ProcessHandler) {
        processHandler.addProcessListener(object : ProcessListener {
            override fun onTextAvailable(text: String, outputType: Key<*>) = print(text, outputType)

            override fun processTerminated(exitCode: Int) =
                print("\nProcess finished with exit code $exitCode\n", ProcessOutputTypes.SYSTEM)
        })
    }

    /**
     * Each print is queued to the event thread and the filters run there too, while the platform
     * console runs its filters off the event thread.
     */
    private fun print(text: String, type: Key<*>) = SwingUtilities.invokeLater {
        val document = pane.styledDocument
        val style = SimpleAttributeSet().apply {
            when (type) {
                ProcessOutputTypes.STDERR -> StyleConstants.setForeground(this, Color(0xC0, 0x20, 0x20))
                ProcessOutputTypes.SYSTEM -> StyleConstants.setForeground(this, Color.GRAY)
            }
        }
        var rest = text
        while (rest.isNotEmpty()) {
            val end = rest.indexOf('\n').let { if (it < 0) rest.length else it + 1 }
            // Text is only appended and never trimmed, unlike the platform console, whose cycle
            // buffer drops the oldest output once it passes its size limit.
            document.insertString(document.length, rest.substring(0, end), style)
            if (rest[end - 1] == '\n') lineFinished()
            rest = rest.substring(end)
        }
        pane.caretPosition = document.length
    }

    /** Runs the filters over the line just finished and marks the links they give. */
    private fun lineFinished() {
        val document = pane.styledDocument
        val length = document.length
        val line = document.getText(lineStart, length - lineStart)
        lineStart = length
        for (filter in filters) {
            val result = try {
                filter.applyFilter(line, length)
            } catch (t: Throwable) {
                LOG.error("console filter failed", t)
                null
            } ?: continue
            // A result without a link changes nothing here, while the platform can still colour
            // such a range with the result's highlight attributes.
            val info = result.hyperlinkInfo ?: continue
            val start = result.highlightStartOffset.coerceIn(0, length)
            val end = result.highlightEndOffset.coerceIn(start, length)
            links += Link(start, end, info)
            val style = SimpleAttributeSet().apply {
                StyleConstants.setForeground(this, Color(0x21, 0x5F, 0xC8))
                StyleConstants.setUnderline(this, true)
            }
            document.setCharacterAttributes(start, end - start, style, false)
        }
    }

    private companion object {
        val LOG = Logger.getInstance(ConsoleViewImpl::class.java)
    }
}
