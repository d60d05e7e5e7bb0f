/*
 * Presents a constraint file as an interactive board. Each edit in the text editor is reparsed
 * after a short pause into a BoardMapping, which feeds the board canvas, the pin table, the block
 * diagram, the issue list and any loaded trace or live board. Trace replay reads the project's
 * simulation dump in the background, and a Swing timer moves a time cursor whose window of pin
 * activity the canvas draws, with the slider kept in step. The live board is shared per constraint
 * file through LiveBoards: this view attaches and detaches only through the registry's
 * subscription callback, and renders each frame on the EDT. Replay and live exclude each other,
 * and bindings made in the table or diagram are written into the document and reparsed at once.
 */
package cysara.board

import com.intellij.icons.AllIcons
import com.intellij.ide.util.PropertiesComponent
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.runReadActionBlocking
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.LogicalPosition
import com.intellij.openapi.editor.ScrollType
import com.intellij.openapi.editor.event.CaretEvent
import com.intellij.openapi.editor.event.CaretListener
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.FileEditorState
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.Task
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.project.DumbAwareToggleAction
import com.intellij.openapi.project.DumbService
import com.intellij.openapi.project.IndexNotReadyException
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.openapi.util.io.FileUtil
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.openapi.vfs.newvfs.BulkFileListener
import com.intellij.openapi.vfs.newvfs.events.VFileEvent
import com.intellij.openapi.wm.IdeFocusManager
import com.intellij.psi.PsiDocumentManager
import com.intellij.ui.awt.RelativePoint
import com.intellij.ui.components.JBLabel
import com.intellij.ui.components.JBList
import com.intellij.ui.components.JBScrollPane
import com.intellij.ui.components.JBTabbedPane
import com.intellij.util.Alarm
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.UIUtil

import java.awt.BorderLayout
import java.awt.Component
import java.awt.Point
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.awt.geom.Point2D
import java.beans.PropertyChangeListener
import java.nio.file.Files
import java.nio.file.Path

import javax.swing.DefaultListModel
import javax.swing.Icon
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.JSlider
import javax.swing.Timer

import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToLong

import cysara.CysaraBundle
import cysara.blocks.Block
import cysara.blocks.BlockEdits
import cysara.blocks.BlockFile
import cysara.blocks.BlockKind
import cysara.blocks.BlockParser
import cysara.core.BoardLayout
import cysara.core.BoardMapping
import cysara.core.LayoutComponent
import cysara.core.LiveBoard
import cysara.core.MissingToolException
import cysara.core.PinAssignment
import cysara.core.PinFrame
import cysara.core.PinTrace
import cysara.core.ProjectContext
import cysara.core.ToolchainSetup
import cysara.core.VcdReader
import cysara.core.constraintPins
import cysara.project.CysaraProjectService
import cysara.qsf.TopPort
import cysara.qsf.TopPorts
import cysara.qsf.assignPin
import cysara.qsf.rebind
import cysara.settings.CysaraToolSettings
import cysara.settings.ToolchainGuide

/**
 * Board view of a constraint file: the board drawing, a pin table, a block diagram and a 3D
 * board, with trace replay and a live board. Follows the text editor as it changes.
 */
class BoardViewEditor(
    private val project: Project,
    private val file: VirtualFile,
    layout: BoardLayout,
    private val context: ProjectContext?,
    private val editor: Editor,
) : UserDataHolderBase(), FileEditor {

    /**
     * The dump that replay reads, under the build directory; null without a project context, in
     * which case loadTrace returns at once and the trace is never loaded.
     */
    private val vcd: Path? = context?.buildDirectory?.resolve("simulation.vcd")

    /**
     * The canvas carries the layout and the current mapping; parse, refreshIssues, highlightCaret,
     * startLive and pinMenu all read canvas.mapping as the one current mapping.
     */
    private val canvas = BoardCanvas(layout)

    /**
     * Registered with Disposer in init and told shown or hidden by the tab listener, so it only
     * runs while its tab is selected.
     */
    private val board3d = Board3DView(canvas)

    /**
     * Rebuilt from the mapping by refreshIssues, or filled with build log lines after a failed
     * live start; the list renders each entry through Issue.toString.
     */
    private val issues = DefaultListModel<Issue>()

    private val issueList = JBList(issues).apply { visibleRowCount = 4 }

    private val issuePane = JBScrollPane(issueList)

    private val status = JBLabel(CysaraBundle.message("board.sim.none")).apply { border = JBUI.Borders.empty(4, 8) }

    /**
     * Positions 0..SLIDER_MAX map linearly onto 0..endTime of the trace; it stays disabled until
     * the first trace loads.
     */
    private val slider = JSlider(0, SLIDER_MAX, 0).apply { isEnabled = false }

    private val panel = JPanel(BorderLayout())

    /**
     * Runs on the Swing thread and is disposed with this editor; the document listener uses it to
     * debounce reparsing.
     */
    private val reparse = Alarm(Alarm.ThreadToUse.SWING_THREAD, this)

    /**
     * The loaded wave bound to the current mapping; parse rebuilds it from the same wave so its
     * pin lookups follow the text.
     */
    internal var trace: PinTrace? = null

    /**
     * Indicator of the running dump read, stored by the background task so a later reload or
     * dispose can cancel it.
     */
    private var loading: ProgressIndicator? = null

    /**
     * Replay cursor in trace time units; seek keeps it within 0..endTime, and it survives reparses
     * and reloads.
     */
    private var time = 0L

    /**
     * Clamped to -8..8 by the slower and faster actions; each step doubles or halves the replay
     * rate, and it is also pushed to the live board.
     */
    private var speedStep = 0

    /**
     * Fires on the EDT every FRAME_MS while playing; advance stops it when the trace ends or
     * disappears.
     */
    private val timer = Timer(FRAME_MS) { advance() }

    /**
     * Set first in dispose and checked by the invokeLater blocks queued from background tasks and
     * subscriptions, so late callbacks leave the UI alone.
     */
    @Volatile
    private var disposed = false

    /** The constraint file; keys this view's board in the live-board registry. */
    private val qsf: Path = Path.of(file.path)

    /** The running board, when this chip's testbench is being executed by the live engine. */
    private var live: LiveBoard? = null

    /** The in-flight live-board bring-up, so it can be cancelled. */
    private var liveStarting: ProgressIndicator? = null

    /** Whether this view is currently rendering the live board rather than a trace replay. */
    @Volatile
    internal var liveRunning = false

    /** Frame listener registered with the live board; renders on the EDT. */
    private val liveFrames: (LiveBoard) -> Unit = { board ->
        ApplicationManager.getApplication().invokeLater { showLiveFrame(board) }
    }

    /** What the agent is doing in the live board, shown while the cue is fresh. */
    private val agentBanner = JBLabel().apply {
        border = JBUI.Borders.empty(3, 8)
        isOpaque = true
        background = JBUI.CurrentTheme.Banner.INFO_BACKGROUND
        icon = AllIcons.Actions.Lightning
        // Stays hidden until showLiveFrame finds a fresh agent action.
        isVisible = false
    }

    /** The resolved test-bench ports, computed once the project index is ready. */
    private var ports: List<TopPort>? = null

    /**
     * Last result of refreshBindings; selectSignal does nothing until this is set.
     */
    private var bindings: PinBindings? = null

    /**
     * A binding from the table changes one signal and is not exclusive; the navigate and select
     * handlers call back into this editor.
     */
    private val pinTable = PinTable(
        onBind = { signal, pin -> bind(listOf(signal to pin), exclusive = false) },
        onNavigate = NavigateHandler(this),
        onSelect = PinTableSignalSelector(this),
    )

    /**
     * Diagram bindings come in batches and are exclusive. A resize request is queued with
     * invokeLater in the non-modal state, so resizePort and its dialogs run after the diagram's
     * own event handling.
     */
    private val diagram = BlockDiagram(
        onBind = { changes -> bind(changes, exclusive = true) },
        onSelect = DiagramSignalSelector(this),
        onLayoutChanged = SaveDiagramLayoutHandler(this),
        onResizePort = { port ->
            ApplicationManager.getApplication().invokeLater({ resizePort(port) }, ModalityState.nonModal())
        },
    )

    private val tabs = JBTabbedPane()

    /**
     * Wires the listeners, toolbars and tabs, then does a first parse, loads the dump if it
     * exists, and picks up a live board that is already running.
     */
    init {
        issueList.addMouseListener(object : MouseAdapter() {
            override fun mouseClicked(e: MouseEvent) {
                // Issues that carry a line jump to it; build log entries have no line and do
                // nothing.
                issueList.selectedValue?.line?.let(::navigate)
            }
        })

        editor.document.addDocumentListener(object : DocumentListener {
            override fun documentChanged(event: DocumentEvent) {
                // Cancelling before adding means parse runs once, 150 ms after the last change in
                // a burst of typing.
                reparse.cancelAllRequests()
                reparse.addRequest({ parse() }, 150)
            }
        }, this)
        // Each caret move re-highlights the pins and signals assigned on the caret line.
        editor.caretModel.addCaretListener(object : CaretListener {
            override fun caretPositionChanged(event: CaretEvent) = highlightCaret()
        }, this)

        slider.addChangeListener {
            // Reacts only while the user drags or replay is paused, so the timer's own slider
            // updates from seek do not feed back. Example: endTime 2,000,000 and value 2,500 gives
            // 2,000,000 * 2,500 / 10,000 = 500,000.
            if (slider.valueIsAdjusting || !timer.isRunning) trace?.let { seek(it.endTime * slider.value / SLIDER_MAX) }
        }
        // Clicking a pin jumps to the line of the first assignment that uses it.
        canvas.onPinClicked = { pin -> canvas.mapping?.byPin?.get(pin)?.firstOrNull()?.let { navigate(it.line) } }
        canvas.onKey = PressKeyHandler(this)
        canvas.onPinMenu = PinMenuHandler(this)

        val group = DefaultActionGroup()
        group.add(action("board.sim.reload", AllIcons.Actions.Refresh) { loadTrace() })
        group.addSeparator()
        // Play and pause toggle for the trace timer.
        group.add(object : DumbAwareToggleAction(
            CysaraBundle.message("board.sim.play"),
            null,
            AllIcons.Actions.Execute,
        ) {
            override fun isSelected(e: AnActionEvent) = timer.isRunning
            override fun setSelected(e: AnActionEvent, state: Boolean) {
                // Without a trace the toggle is ignored; otherwise the live board is stopped
                // first.
                val t = trace ?: return
                // Playing the trace stops the live board.
                stopLive()
                if (state) {
                    // Pressing play at the end restarts from zero.
                    if (time >= t.endTime) seek(0)
                    timer.start()
                } else {
                    timer.stop()
                }
            }

            override fun update(e: AnActionEvent) {
                super.update(e)
                // Disabled while a live board is attached, because replay would fight its frames.
                e.presentation.isEnabled = trace != null && live == null
                e.presentation.icon = if (timer.isRunning) AllIcons.Actions.Pause else AllIcons.Actions.Execute
                e.presentation.text = CysaraBundle.message(if (timer.isRunning) "board.sim.pause" else "board.sim.play")
            }

            override fun getActionUpdateThread() = ActionUpdateThread.EDT
        })
        group.add(action("board.sim.rewind", AllIcons.Actions.Rerun) { seek(0) })
        group.addSeparator()
        group.add(object : DumbAwareToggleAction(
            CysaraBundle.message("board.live.start"),
            CysaraBundle.message("board.live.description"),
            AllIcons.Actions.StartDebugger,
        ) {
            // Counts as selected while a bring-up is still running too, so clicking again during
            // the build calls stopLive, which cancels it.
            override fun isSelected(e: AnActionEvent) = liveRunning || liveStarting != null
            override fun setSelected(e: AnActionEvent, state: Boolean) {
                if (state) startLive() else stopLive()
            }

            override fun update(e: AnActionEvent) {
                super.update(e)
                // The live board needs a project context, so the toggle is disabled without one.
                e.presentation.isEnabled = context != null
                e.presentation.text = CysaraBundle.message(if (isSelected(e)) "board.live.stop" else "board.live.start")
            }

            override fun getActionUpdateThread() = ActionUpdateThread.EDT
        })
        group.add(action("board.sim.slower", AllIcons.General.Remove) {
            // The new step also goes to the live board, so its speed follows this view.
            speedStep = max(-8, speedStep - 1)
            live?.speedStep = speedStep
            showStatus()
        })
        group.add(action("board.sim.faster", AllIcons.General.Add) {
            speedStep = min(8, speedStep + 1)
            live?.speedStep = speedStep
            showStatus()
        })

        // The panel is the target component, so the actions update against this view's component
        // tree.
        val toolbar = ActionManager.getInstance().createActionToolbar("CysaraBoardView", group, true)
        toolbar.targetComponent = panel
        val toolbarRow = JPanel(BorderLayout()).apply {
            add(toolbar.component, BorderLayout.WEST)
            add(slider, BorderLayout.CENTER)
            add(agentBanner, BorderLayout.SOUTH)
        }
        val statusRow = JPanel(BorderLayout()).apply {
            add(status, BorderLayout.NORTH)
            add(issuePane, BorderLayout.CENTER)
        }
        panel.add(toolbarRow, BorderLayout.NORTH)

        // The block diagram tab, with its own toolbar and hint.
        val diagramGroup = DefaultActionGroup().apply {
            // Block diagram toolbar: fit, zoom to the selected block, and reset the layout.
            add(object : DumbAwareAction(
                CysaraBundle.message("pins.diagram.fit"),
                null,
                AllIcons.General.FitContent,
            ) {
                override fun actionPerformed(e: AnActionEvent) = diagram.fit()
            })
            add(object : DumbAwareAction(
                CysaraBundle.message("pins.diagram.zoom.selected"),
                null,
                AllIcons.General.ZoomIn,
            ) {
                override fun actionPerformed(e: AnActionEvent) = diagram.zoomToSelected()

                override fun update(e: AnActionEvent) {
                    // Zooming needs a selected block.
                    e.presentation.isEnabled = diagram.selectedBlock != null
                }

                override fun getActionUpdateThread() = ActionUpdateThread.EDT
            })
            add(object : DumbAwareAction(
                CysaraBundle.message("pins.diagram.reset"),
                null,
                AllIcons.Actions.Refresh,
            ) {
                override fun actionPerformed(e: AnActionEvent) = diagram.resetLayout()
            })
        }
        val diagramBar = ActionManager.getInstance().createActionToolbar("CysaraBlockDiagram", diagramGroup, true)
        diagramBar.targetComponent = diagram
        val diagramPanel = JPanel(BorderLayout()).apply {
            add(
                JPanel(BorderLayout()).apply {
                    add(diagramBar.component, BorderLayout.WEST)
                    add(
                        JBLabel(CysaraBundle.message("pins.diagram.hint")).apply {
                            foreground = UIUtil.getContextHelpForeground()
                        },
                        BorderLayout.CENTER,
                    )
                },
                BorderLayout.NORTH,
            )
            add(diagram, BorderLayout.CENTER)
        }

        // The tab order matters: the change listener below treats indices 1 and 2 as the table and
        // the diagram.
        tabs.addTab(CysaraBundle.message("pins.tab.board"), canvas)
        tabs.addTab(CysaraBundle.message("pins.tab.table"), pinTable)
        tabs.addTab(CysaraBundle.message("pins.tab.diagram"), diagramPanel)
        tabs.addTab(CysaraBundle.message("pins.tab.board3d"), board3d)
        // The 3D view is disposed together with this editor.
        Disposer.register(this, board3d)
        // The 3D view runs only while its tab is shown; the table and diagram tabs
        // (indices 1 and 2) re-resolve the ports when selected.
        tabs.addChangeListener {
            // Clearing ports makes refreshBindings resolve the top-level ports again, so RTL edits
            // made elsewhere show up when the table or diagram comes into view.
            if (tabs.selectedComponent === board3d) board3d.shown() else board3d.hidden()
            if (tabs.selectedIndex in 1..2) {
                ports = null
                parse()
            }
        }

        panel.add(tabs, BorderLayout.CENTER)
        panel.add(statusRow, BorderLayout.SOUTH)

        // Reload the trace when the dump file changes.
        project.messageBus.connect(this).subscribe(VirtualFileManager.VFS_CHANGES, object : BulkFileListener {
            // Handles two independent cases: the dump being rewritten, and the project file
            // changing the board.
            override fun after(events: List<VFileEvent>) {
                // VFS event paths use forward slashes, so the dump path is converted before
                // comparing.
                vcd?.let { dumpPath ->
                    if (events.any { event -> event.path == FileUtil.toSystemIndependentName(dumpPath.toString()) }) loadTrace()
                }
                // A change to the project file may switch the board: if it did, reopen the tab
                // so it is rebuilt for the new board.
                val service = CysaraProjectService.getInstance(project)
                // The service lookups run in read actions; files with no project file stop here.
                val projectFile = runReadActionBlocking { service.projectFileFor(file) }?.path ?: return
                if (events.none { it.path == projectFile }) return
                val current = runReadActionBlocking { service.contextFor(file) }?.board?.id
                // Nothing happens unless the board id actually differs from the one this view was
                // built for.
                if (current == context?.board?.id) return
                // Closing and reopening rebuilds the editor with the new layout; the check skips
                // this when the view or project has gone in the meantime.
                ApplicationManager.getApplication().invokeLater {
                    if (disposed || project.isDisposed) return@invokeLater
                    val fileEditorManager = FileEditorManager.getInstance(project)
                    fileEditorManager.closeFile(file)
                    fileEditorManager.openFile(file, true)
                }
            }
        })

        parse()
        if (vcd != null && Files.isRegularFile(vcd)) loadTrace()

        // A running board is shared across every view of its chip: if its testbench is up,
        // pick it up the moment this view appears — and follow its lifecycle after that.
        val liveBoards = LiveBoards.getInstance(project)
        // The registry reports boards for every chip, so only this file's key counts. A null board
        // means it left the registry, which detaches this view if it was attached.
        liveBoards.subscribe(this) { key, board ->
            if (key != LiveBoards.key(qsf)) return@subscribe
            ApplicationManager.getApplication().invokeLater {
                if (disposed) return@invokeLater
                if (board != null) attach(board) else if (live != null) detach()
            }
        }
        // A board that is already running is attached right away, without waiting for a callback.
        liveBoards.get(qsf)?.let(::attach)
    }

    /**
     * Builds a toolbar action whose text comes from the bundle key.
     */
    private fun action(key: String, icon: Icon, body: () -> Unit) =
        BoardViewAction(icon, body, key, this, CysaraBundle.message(key))

    /**
     * The mapping must be on the canvas before refreshBindings, refreshIssues and highlightCaret
     * run, since they read it from there. The second argument to constraintPins is true only for a
     * cst extension, case ignored.
     */
    private fun parse() {
        val layout = canvas.layout
        val assignments = constraintPins(editor.document.text, file.extension.equals("cst", ignoreCase = true))
        val mapping = BoardMapping(layout, assignments)
        canvas.mapping = mapping
        refreshBindings(mapping.assignments)

        // Keep the trace and the live board on the new mapping.
        trace?.let { current ->
            trace = PinTrace(current.wave, mapping)
            if (!liveRunning) seek(time)
        }
        // The live board switches to the new mapping as well.
        live?.remap(mapping)
        refreshIssues()
        highlightCaret()
    }

    /**
     * Ports are resolved lazily: only while unset, with a context, and outside dumb mode.
     * IndexNotReadyException leaves them null so a later call tries again, and PinBindings is
     * still built without them.
     */
    private fun refreshBindings(assignments: List<PinAssignment>) {
        val context = context

        if (ports == null && context != null && !DumbService.isDumb(project)) {
            ports = try {
                runReadActionBlocking { TopPorts.of(project, context) }
            } catch (_: IndexNotReadyException) {
                null
            }
        }
        bindings = PinBindings(canvas.layout, ports, assignments).also { bindings ->
            pinTable.update(bindings)
            // The diagram is titled after the top module, or "top" without a context, and restores
            // stored block positions.
            diagram.update(bindings, context?.definition?.top ?: "top", loadDiagramLayout())
        }
    }

    /** Write the signal-to-pin pairs into the constraint file and reparse at once. */
    private fun bind(pairs: List<Pair<String, String?>>, exclusive: Boolean) {
        // The pending debounced parse is cancelled because the edit is reparsed immediately, so
        // the views update at once and never twice.
        rebind(project, editor.document, pairs, exclusive)
        reparse.cancelAllRequests()
        parse()
    }

    /**
     * Change the width of a top-level port in its RTL declaration to a value the user types,
     * then offer to unbind the pins of bits that no longer exist.
     */
    private fun resizePort(port: TopPort) {
        // Needs a context; the top module is looked up by name in the design and testbench
        // sources, and the first source that defines it is used.
        val context = context ?: return
        val top = context.definition.top

        // The first source that defines the top module.
        val rtl = (context.definition.sources + context.definition.testbenchSources)
            .asSequence()
            .mapNotNull { LocalFileSystem.getInstance().findFileByNioFile(context.resolve(it)) }
            .mapNotNull { runReadActionBlocking { FileDocumentManager.getInstance().getDocument(it) } }
            .map { it to BlockParser.parse(it.text) }
            .firstOrNull { (_, parsed) -> moduleIn(top, parsed) != null }

        val document = rtl?.first
        val parsed = rtl?.second
        val signal = parsed?.let { moduleIn(top, it) }?.let { parsed.signals(it)[port.name] }
        val declaration = signal?.declaration
        // Any missing piece, or a declaration with a fixed width, ends in a warning and no edit.
        if (document == null || parsed == null || signal == null || declaration == null || declaration.fixedWidth) {
            Messages.showWarningDialog(
                project,
                CysaraBundle.message("pins.resize.missing", port.name, top),
                CysaraBundle.message("pins.resize.title", port.name),
            )
            return
        }

        // The current width text pre-fills the input dialog.
        val current = BlockEdits.widthText(parsed.text, declaration, signal.width)
        val answer = Messages.showInputDialog(
            project,
            CysaraBundle.message("pins.resize.prompt", port.name, top),
            CysaraBundle.message("pins.resize.title", port.name),
            null,
            current,
            null,
        ) ?: return
        // Cancelling the dialog gives null, and an edit that BlockEdits cannot apply also returns
        // null; both end the resize.
        val next = BlockEdits.apply(parsed, BlockEdits.SetWidth(declaration, answer)) ?: return

        // Stops if the document cannot be made writable.
        if (!FileDocumentManager.getInstance().requestWriting(document, project)) return

        // Replace only the span that differs between the old and the new text.
        val oldText = parsed.text
        // Only the differing span is replaced. Example: "wire [3:0] led;" to "wire [7:0] led;"
        // gives start 6 and endOld = endNew = 7, so "3" becomes "7". The suffix loop stops at
        // start, so prefix and suffix never overlap: "aa" to "aaa" gives start 2, endOld 2, endNew
        // 3 and inserts "a".
        var start = 0
        while (start < oldText.length && start < next.length && oldText[start] == next[start]) start++
        var endOld = oldText.length
        var endNew = next.length
        while (endOld > start && endNew > start && oldText[endOld - 1] == next[endNew - 1]) {
            endOld--
            endNew--
        }

        // Runs as a named write command so it can be undone in one step.
        WriteCommandAction.runWriteCommandAction(project, CysaraBundle.message("pins.resize.command"), null, Runnable {
            document.replaceString(start, endOld, next.substring(start, endNew))
        })
        // Committing makes PSI match the new text before the ports are resolved again.
        PsiDocumentManager.getInstance(project).commitDocument(document)

        // Offer to unbind signals that name bits beyond the new width.
        val reparsed = BlockParser.parse(next)
        // The new width comes from reparsing the edited text; if the module or port is no longer
        // found it is null and nothing counts as stranded.
        val newWidth = moduleIn(top, reparsed)?.let { reparsed.signals(it)[port.name]?.width }
        val assignments = canvas.mapping?.assignments.orEmpty()

        // Each assigned signal is checked once, however many pins it uses.
        val stranded = assignments.map { it.signal }.distinct().filter { goneAfterResize(it, port.name, newWidth) }
        if (stranded.isNotEmpty()) {
            val confirmed = Messages.showYesNoDialog(
                project,
                CysaraBundle.message("pins.resize.unbind", stranded.joinToString()),
                CysaraBundle.message("pins.resize.title", port.name),
                null,
            ) == Messages.YES
            // Pairing a signal with a null pin removes its binding.
            if (confirmed) bind(stranded.map { it to null }, exclusive = false)
        }

        // Re-resolve the ports from the edited source.
        ports = null
        parse()
    }

    /** Whether [signal] names a bit of [port] that a port of [width] bits no longer has. */
    private fun goneAfterResize(signal: String, port: String, width: Int?): Boolean {
        // Example with port led: width 4 strands "led[5]" but not "led[2]"; width 1 strands
        // "led[0]" because a one-bit port has no indexed bits; "ledx[0]", a bare "led" and a
        // non-numeric index never count.
        if (signal.substringBefore('[') != port) return false
        val bits = width ?: return false
        if (bits == 1) return signal.contains('[')
        val index = signal.substringAfter('[', "").substringBefore(']').toIntOrNull() ?: return false
        return index >= bits
    }

    /** A selection made in either panel follows the pin in the other, and the wire in the diagram. */
    internal fun selectSignal(signal: String?) {
        // Does nothing before the first bindings exist. A null signal clears the highlights in the
        // diagram, on the board and in the table.
        val bindings = bindings ?: return
        diagram.setHighlighted(setOfNotNull(signal))
        canvas.setHighlighted(setOfNotNull(signal?.let(bindings::pinOf)))
        pinTable.select(signal)
    }

    /**
     * The key is per file path, so each constraint file keeps its own diagram layout in project
     * properties.
     */
    private val diagramKey: String get() = "cysara.blockDiagram.${file.path}"

    /** User-dragged block positions, stored per file in project state. */
    private fun loadDiagramLayout(): Map<String, Point2D> {
        // The stored form is "name=x,y;name=x,y". Malformed entries are dropped: "alu=120,40;bad"
        // loads as alu at (120.0, 40.0), and an empty value splits into one empty entry, which is
        // dropped too.
        val stored = PropertiesComponent.getInstance(project).getValue(diagramKey).orEmpty()
        return stored.split(';').mapNotNull { entry ->
            val parts = entry.split('=').takeIf { it.size == 2 } ?: return@mapNotNull null
            val (key, text) = parts
            val xy = text.split(',').mapNotNull(String::toDoubleOrNull).takeIf { it.size == 2 }
                ?: return@mapNotNull null
            key to Point2D.Double(xy[0], xy[1])
        }.toMap()
    }

    /**
     * Coordinates are rounded to whole numbers; an empty map is stored as null instead of an empty
     * string.
     */
    internal fun saveDiagramLayout(positions: Map<String, Point2D>) {
        val encoded = positions.entries.joinToString(";") { (key, xy) ->
            "$key=${xy.x.roundToLong()},${xy.y.roundToLong()}"
        }
        PropertiesComponent.getInstance(project).setValue(diagramKey, encoded.takeIf { it.isNotEmpty() })
    }

    /**
     * Lists pins used more than once (marked at the first assignment's line), assignments to pins
     * not on this board, and, once a trace is loaded, assignments whose pin the trace does not
     * bind.
     */
    private fun refreshIssues() {
        val mapping = canvas.mapping ?: return
        issues.clear()
        for ((pin, assignments) in mapping.duplicates) {
            issues.addElement(
                Issue(
                    "⚠ " + CysaraBundle.message(
                        "board.issue.duplicate",
                        pin,
                        assignments.joinToString {
                            it.signal
                        }),
                    assignments.first().line,
                ),
            )
        }
        for (assignment in mapping.offBoard) {
            issues.addElement(
                Issue(
                    "ℹ " + CysaraBundle.message("board.issue.offboard", assignment.signal, assignment.pin),
                    assignment.line,
                ),
            )
        }
        trace?.let { wave ->
            mapping.assignments.filter { it.pin !in wave.boundPins }.forEach { assignment ->
                issues.addElement(
                    Issue(
                        "ℹ " + CysaraBundle.message("board.issue.untraced", assignment.signal),
                        assignment.line,
                    ),
                )
            }
        }
        // The pane is shown only when there is something in it, and the panel is laid out again to
        // match.
        issuePane.isVisible = !issues.isEmpty
        panel.revalidate()
    }

    /** Highlight on the board (and in the diagram) whatever the caret line assigns. */
    private fun highlightCaret() {
        // The caret's zero-based logical line is compared directly with assignment lines, the same
        // numbering navigate uses.
        val line = editor.caretModel.logicalPosition.line
        val here = canvas.mapping?.assignments?.filter { it.line == line }.orEmpty()
        canvas.setHighlighted(here.map { it.pin }.toSet())
        diagram.setHighlighted(here.map { it.signal }.toSet())
    }

    /** Scroll the constraint text to [line] and focus it. */
    internal fun navigate(line: Int) {
        // Lines past the end of the document are ignored.
        if (line >= editor.document.lineCount) return
        editor.caretModel.moveToLogicalPosition(LogicalPosition(line, 0))
        editor.scrollingModel.scrollToCaret(ScrollType.CENTER)
        IdeFocusManager.getInstance(project).requestFocus(editor.contentComponent, true)
    }

    /**
     * Cancels any earlier read, then reads the dump in a cancellable background task. Errors go to
     * the status line; on success the trace is built on the EDT against the mapping current at
     * that moment.
     */
    private fun loadTrace() {
        val dump = vcd ?: return
        if (!Files.isRegularFile(dump)) return
        loading?.cancel()
        status.text = CysaraBundle.message("waveform.loading")
        object : Task.Backgroundable(project, CysaraBundle.message("waveform.loading"), true) {
            override fun run(indicator: ProgressIndicator) {
                // Stored so a later reload or dispose can cancel this read.
                loading = indicator
                val wave = try {
                    VcdReader.read(dump) { indicator.isCanceled }
                } catch (e: Exception) {
                    ApplicationManager.getApplication().invokeLater { status.text = e.message ?: e.toString() }
                    return
                }
                ApplicationManager.getApplication().invokeLater {
                    if (disposed) return@invokeLater
                    val mapping = canvas.mapping ?: return@invokeLater
                    trace = PinTrace(wave, mapping)
                    slider.isEnabled = true
                    refreshIssues()
                    // The cursor is kept but clamped to the new trace's end, unless the live board
                    // owns the canvas.
                    if (!liveRunning) seek(min(time, wave.endTime))
                }
            }
        }.queue()
    }

    /** Trace time advanced per wall-clock second: the whole trace in ten seconds at step 0, doubled per step. */
    private val rate: Double get() = ((trace?.endTime ?: 0L) / 10.0) * 2.0.pow(speedStep.toDouble())

    /**
     * Each tick moves one frame's worth of trace time. Example: endTime 1,000,000 at step 0 gives
     * rate 100,000 per second, so a 33 ms tick advances 3,300; at step 2 it advances 13,200.
     */
    private fun advance() {
        val wave = trace ?: run {
            timer.stop()
            return
        }
        // At least one unit per tick, so even a very short trace reaches its end.
        val next = time + max(1L, (rate * FRAME_MS / 1000).roundToLong())
        // At the end the timer stops and the cursor stays on the last time.
        if (next >= wave.endTime) {
            timer.stop()
            seek(wave.endTime)
        } else {
            seek(next)
        }
    }

    /**
     * Clamps the target and draws the activity window ending at it. Example: endTime 1,000,000
     * paused gives window 1,000, so time 500,000 shows 499,000..500,000; playing at step 0 widens
     * it to 3,300, one frame's advance.
     */
    private fun seek(target: Long) {
        val wave = trace ?: return
        time = target.coerceIn(0, wave.endTime)
        // The glow window is a thousandth of the trace, or one frame's advance while playing
        // when that is wider.
        canvas.window = max(
            wave.endTime / 1000,
            if (timer.isRunning) (rate * FRAME_MS / 1000).roundToLong() else 0L,
        )
        canvas.frame = PinFrame.of(wave, (time - canvas.window).coerceAtLeast(0), time)
        if (!slider.valueIsAdjusting) {
            // Leaves the slider alone while the user drags it; a trace of length zero maps to 0.
            slider.value = if (wave.endTime == 0L) 0 else (time * SLIDER_MAX / wave.endTime).toInt()
        }
        showStatus()
        canvas.repaint()
    }

    /**
     * The speed multiple is printed with three significant digits: step -3 shows 0.125, step 8
     * shows 256.
     */
    private fun showStatus() {
        // The live board owns the status line while it's running — the trace's clock is not on it.
        if (liveRunning) return
        val wave = trace ?: return
        val multiple = "%.3g".format(2.0.pow(speedStep.toDouble()))
        status.text = CysaraBundle.message("board.sim.time", time, wave.endTime, wave.timescale, multiple)
    }

    override fun getComponent(): JComponent = panel
    override fun getPreferredFocusedComponent(): JComponent = canvas

    override fun getName(): String = CysaraBundle.message("board.view.name")

    /**
     * There is no saved state, and the view never counts as modified; it stays valid as long as
     * the file does.
     */
    override fun setState(state: FileEditorState) = Unit
    override fun isModified(): Boolean = false
    override fun isValid(): Boolean = file.isValid
    override fun addPropertyChangeListener(listener: PropertyChangeListener) = Unit
    override fun removePropertyChangeListener(listener: PropertyChangeListener) = Unit
    override fun getFile(): VirtualFile = file

    /**
     * The flag comes first so callbacks already queued do nothing; the live board of this chip is
     * stopped as well.
     */
    override fun dispose() {
        disposed = true
        timer.stop()
        loading?.cancel()
        stopLive()
    }

    // ---- Live board -------------------------------------------------------------

    /** Start the chip's live board, or do nothing if it is already running or starting. */
    fun runLive() {
        // Public entry point that ignores calls while a board is running or starting.
        if (!liveRunning && liveStarting == null) startLive()
    }

    /**
     * Bring the chip's board up in the background. The build log is kept so a failed start can
     * show why it failed.
     */
    private fun startLive() {
        // Returns without a context or while a board is starting or running, then stops replay and
        // saves all documents. The build log is filled from the background callback and read on
        // the EDT, so it is guarded by its own lock.
        val context = context ?: return
        if (liveStarting != null || liveRunning) return
        timer.stop() // replay yields to the live engine

        // Save unsaved edits before the build.
        CysaraProjectService.getInstance(project).saveAll()

        val mapping = canvas.mapping ?: return
        val log = ArrayList<String>()
        status.text = CysaraBundle.message("board.live.building")
        object : Task.Backgroundable(project, CysaraBundle.message("board.live.building"), true) {
            override fun run(indicator: ProgressIndicator) {
                // Stored so stopLive can cancel the bring-up and the toggle shows as selected
                // meanwhile.
                liveStarting = indicator
                try {
                    // Blocks until the board is up or fails. On success this view is attached
                    // through the registry subscription set up in init, not here.
                    LiveBoards.getInstance(project).getOrStart(
                        context,
                        canvas.layout,
                        qsf,
                        mapping,
                        { line -> synchronized(log) { log += line } },
                        { indicator.isCanceled },
                    )
                    // Success routes the view through the service's lifecycle subscription.
                } catch (e: Exception) {
                    // A missing tool also gets the toolchain notification.
                    if (e is MissingToolException) {
                        // A missing tool also raises a notification listing the tools this context
                        // needs that the settings lack.
                        ToolchainGuide.notifyMissing(
                            project,
                            ToolchainSetup.missing(
                                CysaraToolSettings.getInstance().tools,
                                ToolchainSetup.needed(context),
                            ),
                        )
                    }
                    // On failure the issue list is replaced by the last 30 non-blank log lines,
                    // with no lines to jump to.
                    ApplicationManager.getApplication().invokeLater {
                        liveStarting = null
                        status.text = CysaraBundle.message("board.live.failed", e.message ?: e.toString())
                        // Show the last lines of the build log.
                        issues.clear()
                        synchronized(log) { log.takeLast(30) }.filter(String::isNotBlank)
                            .forEach { issues.addElement(Issue(it, null)) }
                        issuePane.isVisible = !issues.isEmpty
                        panel.revalidate()
                    }
                } finally {
                    // Cleared on every outcome, so the toggle reverts once the task ends.
                    liveStarting = null
                }
            }
        }.queue()
    }

    /** Switch this view onto a running board. */
    private fun attach(board: LiveBoard) {
        // Re-attaching the same board is a no-op; otherwise the old board's listener is removed
        // first so only one board renders here.
        if (live === board) return
        live?.listeners?.remove(liveFrames)
        timer.stop()
        live = board
        liveRunning = true
        board.speedStep = speedStep
        canvas.setLive(true)
        board.listeners.add(liveFrames)

        // Make the running board sample and drive by the mapping on screen now.
        val mapping = canvas.mapping
        // The running board may have been started from another view's mapping, so it is switched
        // to this one when they are different objects.
        if (mapping != null && mapping !== board.mapping) board.remap(mapping)
    }

    /** Switch back to replay (or to nothing, when no trace was ever loaded). */
    private fun detach() {
        // Clears the live frame, the agent focus and the banner, then redraws the replay at the
        // saved time if a trace is loaded.
        live?.listeners?.remove(liveFrames)
        liveRunning = false
        live = null
        canvas.setLive(false)
        canvas.frame = null
        canvas.setAgentFocus(null)
        agentBanner.isVisible = false
        status.text = CysaraBundle.message("board.sim.none")
        trace?.let { seek(time) }
    }

    /** Render one committed frame from the running board. Called on the EDT. */
    private fun showLiveFrame(board: LiveBoard) {
        // Frames from a board that is no longer attached, or arriving after dispose, are dropped.
        if (live !== board || disposed) return // stale callback after a restart
        // A board that stopped running detaches this view, and its error, if any, replaces the
        // status text.
        if (!board.running) {
            val failure = board.error
            detach()
            if (failure != null) status.text = CysaraBundle.message("board.live.failed", failure)
            return
        }
        canvas.frame = board.frame
        // A suffix is added once the board reports that it has finished.
        val done = if (board.finished) "  " + CysaraBundle.message("board.live.finished") else ""
        status.text = CysaraBundle.message(
            "board.live.status",
            "%.3f".format(board.simulatedSeconds),
            "%.3g".format(board.ratio),
            "%.3g".format(2.0.pow(board.speedStep.toDouble())),
        ) + done

        // Agent activity: shown while the cue is fresh, vanishing on its own otherwise.
        val action = board.agentAction?.takeIf { System.currentTimeMillis() - it.at < AGENT_CUE_MS }
        // An action counts only within AGENT_CUE_MS of its timestamp: one stamped at t shows at
        // t+3,999 and vanishes at t+4,000, because frames keep arriving and re-evaluate it.
        val banner = action?.let { CysaraBundle.message("board.agent.active", it.text) }
        // The panel is laid out again only when the banner's visibility actually changes.
        if (agentBanner.isVisible != (banner != null)) {
            agentBanner.isVisible = banner != null
            panel.revalidate()
        }

        // The text is set only when it differs.
        if (banner != null && agentBanner.text != banner) agentBanner.text = banner
        canvas.setAgentFocus(action?.component)
    }

    /** Stop the chip's live board and revert to replay. */
    private fun stopLive() {
        // A bring-up in progress is cancelled even when no board is attached yet. Stopping through
        // the registry also detaches other views of the same chip through their subscriptions.
        liveStarting?.cancel()
        if (!liveRunning) return
        LiveBoards.getInstance(project).stop(qsf)
        detach()
    }

    // ---- Interaction ------------------------------------------------------------

    /** Forward a key press on a board component to the live board, when one is running. */
    internal fun pressKey(component: LayoutComponent, pressed: Boolean, latch: Boolean) {
        // Replay has no board to drive, so key presses are ignored.
        if (!liveRunning) return // replay has no board to drive
        live?.press(component, pressed, latch)
    }

    /**
     * Context menu on a pin: a bound pin jumps to its assignment, a free one offers the unbound
     * bits of the top-level ports.
     */
    internal fun pinMenu(pin: String, component: Component, point: Point) {
        // A bound pin jumps to its first assignment. A free pin offers the bits of the top-level
        // ports that no assignment uses, resolved fresh here, and no popup appears when none are
        // left.
        val context = context ?: return
        val mapping = canvas.mapping ?: return
        mapping.byPin[pin]?.firstOrNull()?.let {
            navigate(it.line)
            return
        }

        val ports = runReadActionBlocking { TopPorts.of(project, context) } ?: return
        val taken = mapping.assignments.map { it.signal }.toSet()
        val free = ports.flatMap { it.bits }.filter { it !in taken }
        if (free.isEmpty()) return

        // The pin's roles from the layout are joined into the popup title, empty when it has none.
        val roles = mapping.layout.pinRoles[pin]?.joinToString { it.role }.orEmpty()
        JBPopupFactory.getInstance().createPopupChooserBuilder(free)
            .setTitle(CysaraBundle.message("board.assign.title", pin, roles))
            .setItemChosenCallback { signal -> assignPin(project, editor.document, pin, signal) }
            .createPopup()
            .show(RelativePoint(component, point))
    }

    /**
     * toString provides the list text; line is null for build log entries.
     */
    private data class Issue(val text: String, val line: Int?) {
        override fun toString() = text
    }

    /**
     * SLIDER_MAX sets the slider's resolution and FRAME_MS the timer period that rate and seek
     * scale by.
     */
    companion object {
        private const val SLIDER_MAX = 10_000
        private const val FRAME_MS = 33 // about 30 frames a second

        /** How long an agent action keeps the board's banner and focus ring alive. */
        private const val AGENT_CUE_MS = 4_000L

        /** The module named [top] in [parsed], if it defines one. */
        private fun moduleIn(top: String, parsed: BlockFile): Block? =
            parsed.root.blocks.firstOrNull { block ->
                block.kind == BlockKind.MODULE && block.rows[0].fields.firstOrNull()?.text == top
            }
    }
}
