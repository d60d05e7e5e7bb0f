// Stand-in for the IntelliJ Platform (launcher): a project window's status bar: the last status message, the
// running tasks, the widgets of the plug-in's statusBarWidgetFactory entries, and the count of logged errors
// (a click opens the error list, where an error from the plug-in goes to its error reporter).
package com.intellij.idea

import com.intellij.diagnostic.AbstractMessage
import com.intellij.diagnostic.MessagePool
import com.intellij.diagnostic.MessagePoolListener
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.ProgressIndicatorBase
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.wm.StatusBar
import com.intellij.openapi.wm.StatusBarWidget
import com.intellij.openapi.wm.StatusBarWidgetFactory
import java.awt.BorderLayout
import java.awt.Color
import java.awt.Cursor
import java.awt.FlowLayout
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.BorderFactory
import javax.swing.JButton
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JProgressBar
import javax.swing.SwingUtilities

class HostStatusBar(override val project: Project?, private val frame: ProjectFrame) : StatusBar {
    private val status = JLabel(" ")
    private val progress = JPanel(FlowLayout(FlowLayout.LEFT, 6, 0))
    private val widgetPanel = JPanel(FlowLayout(FlowLayout.RIGHT, 10, 0))
    private val errors = JLabel().apply {
        foreground = Color(0xC7, 0x22, 0x2D)
        cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
        isVisible = false
        addMouseListener(object : MouseAdapter() {
            override fun mouseClicked(e: MouseEvent) = ErrorsDialog(frame.window).show().also { updateErrors() }
        })
    }
    private val widgets = LinkedHashMap<String, Pair<StatusBarWidget, JLabel>>()

    private val errorListener = object : MessagePoolListener {
        override fun newEntryAdded() = SwingUtilities.invokeLater { updateErrors() }
        override fun beforeEntryAdded(message: AbstractMessage): Boolean = true
    }

    val component = JPanel(BorderLayout()).apply {
        border = BorderFactory.createCompoundBorder(
            BorderFactory.createMatteBorder(1, 0, 0, 0, Color.LIGHT_GRAY), BorderFactory.createEmptyBorder(2, 8, 2, 8),
        )
        add(status, BorderLayout.WEST)
        add(progress, BorderLayout.CENTER)
        add(JPanel(FlowLayout(FlowLayout.RIGHT, 10, 0)).apply { add(widgetPanel); add(errors) }, BorderLayout.EAST)
    }

    init {
        MessagePool.getInstance().addListener(errorListener)
        updateErrors()
    }

    fun installWidgets(project: Project) {
        for (declaration in PluginXml.declarations("com.intellij.statusBarWidgetFactory")) {
            val factory = PluginXml.extension(declaration, project) as? StatusBarWidgetFactory ?: continue
            try {
                if (!factory.isAvailable(project) || !factory.canBeEnabledOn(this)) continue
                val widget = factory.createWidget(project)
                Disposer.register(project, widget)
                val label = JLabel().apply {
                    cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
                    addMouseListener(object : MouseAdapter() {
                        override fun mouseClicked(e: MouseEvent) {
                            widget.getPresentation()?.getClickConsumer()?.consume(e)
                        }
                    })
                }
                widgets[widget.ID()] = widget to label
                widgetPanel.add(label)
                refresh(widget.ID())
                widget.install(this)
            } catch (e: Throwable) {
                LOG.error("status bar widget ${factory.getId()} failed", e)
            }
        }
        component.revalidate()
    }

    override fun updateWidget(id: String) {
        SwingUtilities.invokeLater { refresh(id) }
    }

    override fun getWidget(id: String): StatusBarWidget? = widgets[id]?.first

    private fun refresh(id: String) {
        val (widget, label) = widgets[id] ?: return
        val presentation = widget.getPresentation()
        try {
            // A widget whose presentation is not a text presentation shows its ID as text here,
            // where the platform's status bar draws its icon.
            label.text = (presentation as? StatusBarWidget.TextPresentation)?.getText() ?: widget.ID()
            label.toolTipText = presentation?.getTooltipText()
        } catch (e: Throwable) {
            LOG.error("status bar widget $id failed to show", e)
        }
    }

    fun showStatus(text: String) {
        status.text = text.lineSequence().firstOrNull().orEmpty().take(160).ifEmpty { " " }
    }

    /** Shows a running task; returns what removes it again. */
    fun showProgress(title: String, indicator: ProgressIndicator, cancellable: Boolean): () -> Unit {
        val label = JLabel(title)
        val bar = JProgressBar(0, 1000).apply { isIndeterminate = true; preferredSize = java.awt.Dimension(120, 12) }
        val row = JPanel(FlowLayout(FlowLayout.LEFT, 4, 0)).apply {
            add(label)
            add(bar)
            if (cancellable) add(JButton("Cancel").apply { addActionListener { indicator.cancel() } })
        }
        (indicator as? ProgressIndicatorBase)?.onChange = {
            SwingUtilities.invokeLater {
                label.text = listOfNotNull(indicator.text?.ifEmpty { null } ?: title, indicator.text2?.ifEmpty { null }).joinToString(" — ")
                bar.isIndeterminate = indicator.isIndeterminate
                bar.value = (indicator.fraction * 1000).toInt()
            }
        }
        progress.add(row)
        progress.revalidate()
        return {
            progress.remove(row)
            progress.revalidate()
            progress.repaint()
        }
    }

    private fun updateErrors() {
        val count = MessagePool.getInstance().getFatalErrors().count { !it.isSubmitted }
        errors.text = if (count == 1) "1 error" else "$count errors"
        errors.isVisible = count > 0
    }

    fun dispose() {
        MessagePool.getInstance().removeListener(errorListener)
    }

    private companion object {
        val LOG = Logger.getInstance(HostStatusBar::class.java)
    }
}
