/*
 * Shows a value-change-dump file as a read-only waveform tab, with a signal tree on the left and a
 * canvas on the right. Parsing runs in a background task; the result is handed back to the event
 * thread, where the tree is rebuilt from dotted signal names and the canvas is loaded.
 * Double-click, Enter or the add action copies signals from the tree into the canvas. The toolbar
 * forwards to canvas navigation. The file is reparsed whenever its content changes on disk.
 */
package cysara.wave

import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.FileEditorState
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.Task
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Splitter
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.openapi.vfs.newvfs.BulkFileListener
import com.intellij.openapi.vfs.newvfs.events.VFileContentChangeEvent
import com.intellij.openapi.vfs.newvfs.events.VFileEvent
import com.intellij.ui.TreeUIHelper
import com.intellij.ui.components.JBLabel
import com.intellij.ui.components.JBScrollPane
import com.intellij.ui.treeStructure.Tree
import com.intellij.util.ui.JBUI
import java.awt.BorderLayout
import java.beans.PropertyChangeListener
import java.util.Collections
import javax.swing.Icon
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.ScrollPaneConstants
import javax.swing.tree.DefaultMutableTreeNode
import javax.swing.tree.DefaultTreeModel
import cysara.CysaraBundle
import cysara.core.VcdReader
import cysara.core.WaveSignal
import cysara.core.Waveform
import cysara.lang.CysaraIcons
import java.awt.event.KeyAdapter
import java.awt.event.KeyEvent
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent

/**
 * The `.vcd` tab: tree on the left, canvas on the right, navigation toolbar and
 * a value readout line beneath. The file on disk is read-only — there is no
 * "modified" state and nothing to save.
 */
class WaveformEditor(
    private val project: Project,
    private val file: VirtualFile,
) : UserDataHolderBase(), FileEditor {

    private val canvas = WaveCanvas()
    private val root = DefaultMutableTreeNode("")
    private val tree = Tree(DefaultTreeModel(root))
    private val readout = JBLabel(CysaraBundle.message("waveform.empty"))
    private val panel = JPanel(BorderLayout())
    /**
     * Set by dispose and checked on the event thread before a finished parse is shown, so a parse
     * that completes after the tab closes never touches the widgets.
     */
    @Volatile private var disposed = false
    /**
     * Indicator of the load task that is running, assigned from the background thread once it
     * starts; cancelled by a new load or by dispose.
     */
    private var loading: ProgressIndicator? = null

    init {
        tree.isRootVisible = false
        tree.showsRootHandles = true
        readout.border = JBUI.Borders.empty(6, 10)
        readout.isCopyable = true
        TreeUIHelper.getInstance().installTreeSpeedSearch(tree)

        // Double-click / Enter adds a signal to the viewer.
        tree.addMouseListener(object : MouseAdapter() {
            override fun mouseClicked(e: MouseEvent) {
                if (e.clickCount == 2) addSelected()
            }
        })
        tree.addKeyListener(object : KeyAdapter() {
            override fun keyPressed(e: KeyEvent) {
                if (e.keyCode == KeyEvent.VK_ENTER) addSelected()
            }
        })

        // The canvas reports readout text through this callback, which overwrites any loading or
        // error message.
        canvas.setReadoutChanged { readout.text = it }

        val group = DefaultActionGroup().apply {
            add(action("waveform.zoom.in", AllIcons.Graph.ZoomIn) { canvas.zoom(0.5) })
            add(action("waveform.zoom.out", AllIcons.Graph.ZoomOut) { canvas.zoom(2.0) })
            add(action("waveform.fit", AllIcons.General.FitContent) { canvas.fit() })
            addSeparator()
            add(action("waveform.back", AllIcons.Actions.Back) { canvas.pan(-0.4) })
            add(action("waveform.forward", AllIcons.Actions.Forward) { canvas.pan(0.4) })
            addSeparator()
            add(action("waveform.edge.rising.previous", CysaraIcons.RisingPrevious) { canvas.jumpToEdge(rising = true, forward = false) })
            add(action("waveform.edge.rising.next", CysaraIcons.RisingNext) { canvas.jumpToEdge(rising = true, forward = true) })
            add(action("waveform.edge.falling.previous", CysaraIcons.FallingPrevious) { canvas.jumpToEdge(rising = false, forward = false) })
            add(action("waveform.edge.falling.next", CysaraIcons.FallingNext) { canvas.jumpToEdge(rising = false, forward = true) })
            addSeparator()
            add(action("waveform.add", AllIcons.General.Add) { addSelected() })
            add(action("waveform.remove", AllIcons.General.Remove) { canvas.removeSelected() })
            add(action("waveform.clear", AllIcons.Actions.GC) { canvas.clear() })
            addSeparator()
            add(action("waveform.reload", AllIcons.Actions.Refresh) { load() })
        }
        val toolbar = ActionManager.getInstance()
            .createActionToolbar("CysaraWaveform", group, true)
        // Actions take their data context from the whole editor panel.
        toolbar.targetComponent = panel

        // A horizontal split, with the tree starting at 22% of the width.
        val split = Splitter(false, 0.22f)
        split.firstComponent = JBScrollPane(tree)
        split.secondComponent = JBScrollPane(canvas).apply {
            // The canvas scrolls only vertically, so the time axis is moved with the zoom, pan and
            // edge actions.
            horizontalScrollBarPolicy = ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER
        }

        panel.add(toolbar.component, BorderLayout.NORTH)
        panel.add(split, BorderLayout.CENTER)
        panel.add(readout, BorderLayout.SOUTH)

        // Reload when the file changes on disk.
        val connection = project.messageBus.connect(this)
        connection.subscribe(VirtualFileManager.VFS_CHANGES, object : BulkFileListener {
            override fun after(events: MutableList<out VFileEvent>) {
                // The listener sees every VFS batch; only content changes to this file trigger a
                // reload.
                if (events.any { it is VFileContentChangeEvent && it.file == file }) load()
            }
        })

        load()
    }

    /**
     * Builds an untitled-description toolbar action that is available during indexing and updates
     * on the event thread.
     */
    private fun action(key: String, icon: Icon, body: () -> Unit) =
        object : DumbAwareAction(CysaraBundle.message(key), null, icon) {
            override fun actionPerformed(e: AnActionEvent) = body()
            override fun getActionUpdateThread() = ActionUpdateThread.EDT
        }

    /**
     * Selecting a scope node adds every signal beneath it, in tree order; with nothing selected,
     * selectionPaths is null and nothing happens.
     */
    private fun addSelected() {
        tree.selectionPaths?.forEach { path ->
            (path.lastPathComponent as? DefaultMutableTreeNode)?.let { node ->
                leaves(node).forEach(canvas::add)
            }
        }
    }

    /**
     * Stops at the first node carrying a signal, so if both "a" and "a.b" are signals, selecting
     * "a" yields only "a".
     */
    private fun leaves(node: DefaultMutableTreeNode): List<WaveSignal> {
        val signal = (node.userObject as? SignalNode)?.signal
        if (signal != null) return listOf(signal)
        return Collections.list(node.children()).flatMap { leaves(it as DefaultMutableTreeNode) }
    }

    /** Parses the file in the background, cancelling any load still in progress. */
    private fun load() {
        loading?.cancel()
        readout.text = CysaraBundle.message("waveform.loading")
        val path = file.toNioPath()
        object : Task.Backgroundable(
            project, CysaraBundle.message("waveform.loading"), true,
        ) {
            override fun run(indicator: ProgressIndicator) {
                loading = indicator
                // The lambda lets the reader poll for cancellation. On failure the message goes to
                // the readout and the previous tree and canvas stay as they were.
                val waveform = try {
                    VcdReader.read(path) { indicator.isCanceled }
                } catch (e: Exception) {
                    ApplicationManager.getApplication().invokeLater {
                        readout.text = e.message ?: e.toString()
                    }
                    return
                }
                // show touches Swing components, so it is posted to the event thread rather than
                // run here.
                ApplicationManager.getApplication().invokeLater {
                    if (!disposed) show(waveform)
                }
            }
        }.queue()
    }

    private fun show(wave: Waveform) {
        // The tree is rebuilt from scratch on each load, so signals dropped from the file
        // disappear.
        root.removeAllChildren()
        for (signal in wave.signals) {
            // Hierarchical scopes ("tb.dut.state") become a folder tree.
            var node = root
            // Each dotted part reuses an existing child with that name or appends one. For
            // "tb.dut.state" then "tb.dut.clk", the second signal reuses "tb" and "dut" and only
            // adds "clk".
            for (part in signal.name.split('.')) {
                node = Collections.list(node.children())
                    .map { it as DefaultMutableTreeNode }
                    .firstOrNull { (it.userObject as SignalNode).name == part }
                    ?: DefaultMutableTreeNode(SignalNode(part)).also(node::add)
            }
            (node.userObject as SignalNode).signal = signal
        }
        (tree.model as DefaultTreeModel).reload()
        // Row indices shift as rows expand. With a single top scope "tb", row 0 opens "tb" and row
        // 1 becomes "dut", which then opens too, so two levels show.
        for (row in 0 until minOf(tree.rowCount, 2)) tree.expandRow(row)
        canvas.load(wave)
    }

    override fun getComponent(): JComponent = panel
    override fun getPreferredFocusedComponent(): JComponent = canvas
    override fun getName(): String = CysaraBundle.message("waveform.tab")
    /**
     * The editor keeps no view state to restore.
     */
    override fun setState(state: FileEditorState) {}
    /**
     * Nothing is ever edited, so the tab is never marked dirty.
     */
    override fun isModified(): Boolean = false
    override fun isValid(): Boolean = file.isValid
    override fun addPropertyChangeListener(listener: PropertyChangeListener) {}
    override fun removePropertyChangeListener(listener: PropertyChangeListener) {}
    override fun getFile(): VirtualFile = file
    override fun dispose() {
        // The flag is set before cancelling, so a parse that already finished and queued its show
        // is skipped.
        disposed = true
        loading?.cancel()
    }
}
