/*
 * Runs a chat with one external coding agent in a tool window: a picker, toolbar, transcript,
 * options bar, attachment chips and an input box, wired to one AcpAgent connection at a time.
 * connect() starts the agent on a pooled thread, finding or installing Node.js and an adapter,
 * then initializing and opening a session, and keeps the pending future in connecting. Each
 * connect, disconnect and dispose bumps generation; background results, Handler callbacks and ui
 * blocks carry the gen they began with and drop their work once it no longer matches. submit()
 * prompts through ready(), and each turn ends in busy(false) or failed().
 */
package cysara.agent

import com.intellij.icons.AllIcons
import com.intellij.ide.BrowserUtil
import com.intellij.ide.DataManager
import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.actionSystem.Separator
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.fileChooser.FileChooser
import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.options.ShowSettingsUtil
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.Task
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectUtil
import com.intellij.openapi.roots.ProjectRootManager
import com.intellij.openapi.ui.ComboBox
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.ui.popup.JBPopup
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.openapi.util.Condition
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.toNioPathOrNull
import com.intellij.ui.ColoredListCellRenderer
import com.intellij.ui.SimpleTextAttributes
import com.intellij.ui.awt.RelativePoint
import com.intellij.ui.components.JBCheckBox
import com.intellij.ui.components.JBLabel
import com.intellij.ui.components.JBList
import com.intellij.ui.components.JBScrollPane
import com.intellij.ui.components.JBTextArea
import com.intellij.ui.content.Content
import com.intellij.util.concurrency.AppExecutorUtil
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.UIUtil
import com.intellij.util.ui.WrapLayout
import java.awt.BorderLayout
import java.awt.Cursor
import java.awt.FlowLayout
import java.awt.Image
import java.awt.Point
import java.awt.Toolkit
import java.awt.datatransfer.DataFlavor
import java.awt.event.KeyAdapter
import java.awt.event.KeyEvent
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.NoSuchFileException
import java.nio.file.Path
import java.nio.file.Paths
import java.util.WeakHashMap
import java.util.concurrent.CancellationException
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import javax.imageio.ImageIO
import javax.swing.Icon
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JList
import javax.swing.JPanel
import javax.swing.SwingConstants
import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener
import kotlin.io.path.extension
import kotlin.io.path.readText
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.put
import cysara.CysaraBundle
import cysara.analytics.Analytics
import cysara.core.Cancellation
import cysara.core.NodePath
import cysara.core.NodeRuntime
import cysara.license.LicenseGate
import cysara.settings.CysaraToolSettings
import org.jetbrains.annotations.TestOnly

/** The read-only choice of an option: "plan" if it offers one, else "read-only", else null. */
fun readOnlyChoice(option: ConfigOption): String? =
    listOf("plan", "read-only").firstOrNull { value -> option.choices.any { it.value == value } }

/**
 * As a Disposable, dispose() stops the agent, and the message-bus connection made in init is tied
 * to this object, so both end with the panel.
 */
class AgentPanel(private val project: Project, private val content: Content) : Disposable {

  /**
   * The lambda is read on each call, so the transcript reaches the terminals of whichever agent is
   * connected at that moment, or null while none is.
   */
  internal val transcript = AgentTranscript(project) { agent?.terminals }
  private val input = JBTextArea(4, 40).apply {
    lineWrap = true
    wrapStyleWord = true
    font = JBUI.Fonts.label()
    border = JBUI.Borders.empty(6, 8)
    accessibleContext.accessibleName = CysaraBundle.message("agent.input.name")
  }
  private val send = JButton(CysaraBundle.message("agent.send"), AllIcons.Actions.Execute)
  /**
   * Enabled only through busy(true); the click cancels the running turn of the current agent.
   */
  private val stop = JButton(CysaraBundle.message("agent.stop"), AllIcons.Actions.Suspend).apply { isEnabled = false }
  private val status = JBLabel().apply { foreground = UIUtil.getContextHelpForeground() }
  private val usage = JBLabel().apply { foreground = UIUtil.getContextHelpForeground() }
  private val chips = JPanel(FlowLayout(FlowLayout.LEFT, JBUI.scale(4), 0)).apply { isVisible = false }
  private val optionsBar = JPanel(WrapLayout(FlowLayout.LEFT, JBUI.scale(6), JBUI.scale(2)))
  /**
   * Typed Any because the items are AgentKind entries plus the MANAGE sentinel, which the renderer
   * shows as the settings label.
   */
  private val picker = ComboBox<Any>().apply {
    renderer = object : ColoredListCellRenderer<Any>() {
      override fun customizeCellRenderer(list: JList<out Any>, value: Any?, index: Int, selected: Boolean, hasFocus: Boolean) {
        if (value === MANAGE) append(CysaraBundle.message("agent.settings")) else append(value?.toString() ?: "")
      }
    }
  }
  /**
   * The selected agent kind; fillPicker may replace it when its entry is no longer listed, and the
   * picker listener changes it and restarts.
   */
  internal var kind = AgentKind.CLAUDE
  /**
   * Set while fillPicker rebuilds the combo box, whose add and select calls fire the action
   * listener.
   */
  private var fillingPicker = false
  /**
   * Bumped by connect, disconnect and dispose, and compared from pooled threads and the agent's
   * callback threads, hence volatile.
   */
  @Volatile private var generation = 0
  /**
   * Future of the latest start; cleared on a failed start, disconnect, dispose, or when the agent
   * process closes, so ready() then starts a new one.
   */
  private var connecting: CompletableFuture<AcpAgent>? = null
  /**
   * True between busy(true) and busy(false); while set, submit steers instead of sending.
   */
  private var busy = false
  private var options: List<ConfigOption> = emptyList()
  // Sessions that already got the project brief.
  private val briefed = mutableSetOf<String>()
  /**
   * Mode the session had before guided mode switched it to read-only; null when there is nothing
   * to restore.
   */
  private var modeBeforeGuided: String? = null
  /**
   * Set while showOptions builds controls, so their listeners don't send the initial values back
   * to the agent.
   */
  private var updatingOptions = false
  /**
   * Combo box of the mode option in the current options bar, used by cycleMode; null when the
   * session reports no mode.
   */
  private var modeBox: ComboBox<ConfigChoice>? = null
  /**
   * Slash commands last reported by the agent, matched by suggestCommands.
   */
  private var commands: List<AvailableCommand> = emptyList()
  internal var commandPopup: JBPopup? = null
  private val attachments = mutableListOf<Attachment>()
  /**
   * Files the agent touched in the current turn, recorded by Handler and offered for revert by
   * showChanges.
   */
  private val changes = AgentTurnChanges()
  /**
   * True while a sign-in task runs; it disables the sign-in toolbar action.
   */
  internal var signingIn = false
  /**
   * Card walking through the first-run steps; null once this kind is in the onboarded list.
   */
  private var onboarding: AgentOnboarding? = null
  val component: JComponent

  private val settings get() = AgentSettings.getInstance()

  // The agent once its connection has started successfully.
  private val agent: AcpAgent?
    get() = connecting?.takeIf { it.isDone && !it.isCompletedExceptionally }?.join()

  /**
   * The project directory as a path, or the user's home when the project has none on the local
   * file system.
   */
  private val cwd: Path
    get() = ProjectUtil.guessProjectDir(project)?.toNioPathOrNull() ?: Paths.get(System.getProperty("user.home"))

  init {
    send.addActionListener { submit() }
    // Before the agent has finished starting, agent is null and the click does nothing.
    stop.addActionListener { agent?.cancel() }
    // A prompt is multi-line, so Enter submits and Shift+Enter breaks the line.
    input.focusTraversalKeysEnabled = false
    input.addKeyListener(object : KeyAdapter() {
      override fun keyPressed(e: KeyEvent) {
        // An open command popup gets the key first, so Enter, Tab, the arrows and Escape drive its
        // list instead of the shortcuts below.
        if (commandKey(e)) return
        when {
          // Ctrl+N / ⌘N starts a new chat.
          e.keyCode == KeyEvent.VK_N && (e.isMetaDown || e.isControlDown) && !e.isShiftDown && !e.isAltDown -> {
            e.consume()
            restart()
          }
          e.keyCode == KeyEvent.VK_ENTER && !e.isShiftDown -> {
            e.consume()
            submit()
          }
          e.keyCode == KeyEvent.VK_ENTER -> {
            e.consume()
            input.replaceSelection("\n")
          }
          // Shift+Tab / ⌘⇧M cycles the session's modes.
          e.keyCode == KeyEvent.VK_TAB && e.isShiftDown && !e.isControlDown && !e.isAltDown -> {
            e.consume()
            cycleMode()
          }
          e.keyCode == KeyEvent.VK_M && (e.isMetaDown || e.isControlDown) && e.isShiftDown && !e.isAltDown -> {
            e.consume()
            cycleMode()
          }
          // ⌘V with an image on the clipboard and no text attaches it. Text
          // still pastes as text.
          e.keyCode == KeyEvent.VK_V && (e.isMetaDown || e.isControlDown) && !e.isAltDown && pasteImage() -> {
            // pasteImage runs inside the condition and attaches the image itself; when it returns
            // false the event is left alone and the text area pastes normally.
            e.consume()
          }
        }
      }
    })
    // Suggest slash commands as the text changes.
    input.document.addDocumentListener(object : DocumentListener {
      override fun insertUpdate(e: DocumentEvent) = suggestCommands()
      override fun removeUpdate(e: DocumentEvent) = suggestCommands()
      override fun changedUpdate(e: DocumentEvent) = suggestCommands()
    })
    // Filled before the listener below exists; later refills rely on fillingPicker instead.
    fillPicker()
    // Changing agent from the dropdown restarts with that agent.
    picker.addActionListener {
      // Events fired while fillPicker rebuilds the items are not user choices.
      if (fillingPicker) return@addActionListener
      when (val chosen = picker.selectedItem) {
        MANAGE -> {
          // MANAGE is not an agent: the current kind is reselected before the settings dialog
          // opens, so the box never rests on the sentinel.
          picker.selectedItem = kind
          ShowSettingsUtil.getInstance().showSettingsDialog(project, AgentConfigurable::class.java)
        }
        is AgentKind -> if (chosen != kind) { kind = chosen; settings.state.kind = chosen.id; restart() }
      }
    }
    // connect(this) ends the subscription with the panel. When the agent list changes the picker
    // is refilled; if that moved kind off a removed entry while a connected agent is idle, the
    // panel restarts with the new kind.
    ApplicationManager.getApplication().messageBus.connect(this)
      .subscribe(AgentKindsListener.TOPIC, AgentKindsListener { ui { val before = kind; fillPicker(); if (kind != before && agent != null && !busy) restart() } })
    // targetComponent ties the toolbar's data context to the input; the actions' enabled lambdas
    // read panel state on each update.
    val toolbar = ActionManager.getInstance().createActionToolbar(
      "CysaraAgent",
      DefaultActionGroup(
        action("agent.new", AllIcons.General.Add) { restart() },
        // Only offer the archive when this agent can list sessions.
        action("agent.history", AllIcons.Vcs.History, enabled = { agent?.sessionCapability("list") == true }) { showHistory() },
        action(
          "agent.fork", AllIcons.Vcs.Branch,
          enabled = { agent?.sessionCapability("fork") == true && agent?.sessionId != null && !busy },
        ) { fork() },
        Separator.getInstance(),
        action("agent.auth", AllIcons.General.User, enabled = { agent != null && !signingIn }) { showAuthMenu(it) },
        action("agent.settings", AllIcons.General.Settings) {
          ShowSettingsUtil.getInstance().showSettingsDialog(project, AgentConfigurable::class.java)
        },
      ),
      true,
    ).also { it.targetComponent = input }

    val top = JPanel(BorderLayout()).apply {
      border = JBUI.Borders.empty(2, 6)
      add(JPanel(FlowLayout(FlowLayout.LEFT, 0, 0)).apply { add(picker) }, BorderLayout.WEST)
      add(toolbar.component, BorderLayout.EAST)
    }
    val attach = JButton(AllIcons.General.Add).apply {
      toolTipText = CysaraBundle.message("agent.attach")
      addActionListener { showAttachMenu(this) }
    }
    val buttons = JPanel(BorderLayout()).apply {
      add(optionsBar, BorderLayout.NORTH)
      add(JPanel(FlowLayout(FlowLayout.RIGHT, JBUI.scale(6), 0)).apply {
        add(attach); add(stop); add(send)
      }, BorderLayout.SOUTH)
    }
    // Status on the left, usage on the right.
    val statusRow = JPanel(BorderLayout()).apply {
      add(status, BorderLayout.CENTER)
      add(usage, BorderLayout.EAST)
    }
    val bottom = JPanel(BorderLayout(0, JBUI.scale(4))).apply {
      border = JBUI.Borders.empty(6, 8, 8, 8)
      add(JPanel(BorderLayout(0, JBUI.scale(4))).apply {
        add(statusRow, BorderLayout.NORTH)
        add(chips, BorderLayout.SOUTH)
      }, BorderLayout.NORTH)
      add(JBScrollPane(input), BorderLayout.CENTER)
      add(buttons, BorderLayout.SOUTH)
    }
    // Toolbar row on top, transcript in the middle, status, chips, input and buttons at the
    // bottom.
    component = JPanel(BorderLayout()).apply {
      add(top, BorderLayout.NORTH)
      add(transcript.component, BorderLayout.CENTER)
      add(bottom, BorderLayout.SOUTH)
    }
    // welcome() runs before connect() so the onboarding card exists when the start posts its step
    // updates.
    welcome()
    connect()
  }

  // IDE MCP server entries, one per connected agent.
  private val mcpEntries = WeakHashMap<AcpAgent, JsonObject>()

  /**
   * Picks kind: the current kind if still listed, else the saved kindId, else CLAUDE; with CLAUDE
   * as the fallback and absent from the list, the selected item ends up null.
   */
  private fun fillPicker() {
    val entries = settings.agents
    val current = entries.firstOrNull { it.id == kind.id } ?: entries.firstOrNull { it.id == settings.kindId } ?: AgentKind.CLAUDE
    kind = current
    fillingPicker = true
    try {
      picker.removeAllItems()
      entries.forEach { picker.addItem(it) }
      picker.addItem(MANAGE)
      picker.selectedItem = entries.firstOrNull { it.id == kind.id }
    } finally {
      fillingPicker = false
    }
  }

  // Toolbar action labelled from the bundle, enabled while [enabled] holds.
  private fun action(
    key: String,
    icon: Icon,
    enabled: () -> Boolean = { true },
    run: (AnActionEvent) -> Unit,
  ): AnAction {
    // The label doubles as the description; updates run on the EDT, so the enabled lambdas can
    // read panel fields directly.
    val label = CysaraBundle.message(key)
    return object : DumbAwareAction(label, label, icon) {
      override fun actionPerformed(e: AnActionEvent) = run(e)
      override fun update(e: AnActionEvent) { e.presentation.isEnabled = enabled() }
      override fun getActionUpdateThread() = ActionUpdateThread.EDT
    }
  }

  /**
   * Resets the input hint and the transcript greeting for kind, and adds an onboarding card unless
   * this kind's id is in the onboarded list.
   */
  private fun welcome() {
    input.emptyText.setText(CysaraBundle.message("agent.input.hint", kind))
    transcript.note(CysaraBundle.message("agent.welcome", kind))
    // A card walking through node, launching the agent, signing in and asking,
    // until the first answer for this agent.
    onboarding = if (kind.id in onboardedKinds()) null else AgentOnboarding(kind, ::restart, ::ask).also { transcript.card(it.component) }
  }

  // Agents that finished the first-run steps.
  private fun onboardedKinds(): List<String> = settings.onboardedIds

  /**
   * Posted to the EDT and dropped when gen is stale, so a superseded start cannot move the steps
   * of a newer card.
   */
  private fun step(gen: Int, step: AgentOnboarding.Step, state: AgentOnboarding.State, detail: String = "") = ui {
    if (gen == generation) onboarding?.set(step, state, detail)
  }

  /**
   * Builds the session setup: cwd, extra roots and MCP servers. Roots under cwd are left out, so
   * with cwd /p and content roots /p, /p/lib and /q only /q is added, followed by the configured
   * directories, deduplicated.
   */
  private fun setup(agent: AcpAgent): SessionSetup {
    val base = cwd
    // Only roots outside the working directory.
    val roots = ReadAction.compute<List<String>, RuntimeException> {
      ProjectRootManager.getInstance(project).contentRoots.mapNotNull { it.toNioPathOrNull() }
        .filter { !it.startsWith(base) }
        .map { it.toString() }
    }
    val servers = settings.servers.toMutableList()
    // IDE-hosted server first.
    if (settings.state.ideMcpServer) {
      // The IDE entry goes to index 0, ahead of the configured servers; no provider or a failed
      // open leaves the list as configured.
      IdeMcpProvider.getInstance()?.let { ideMcp(agent, it) }?.let { servers.add(0, it) }
    }
    return SessionSetup(base, (roots + settings.directories).distinct(), JsonArray(servers))
  }

  /**
   * Synchronized because setup runs on several pooled threads. A successfully opened server is
   * cached per agent and its close registered with agent.onStop; a failed open is logged and
   * yields null. The weak map lets entries go with their agents.
   */
  private fun ideMcp(agent: AcpAgent, provider: IdeMcpProvider): JsonObject? = synchronized(mcpEntries) {
    mcpEntries[agent]
      ?: runCatching { provider.open(project) }
        .onFailure { Logger.getInstance(javaClass).warn("The IDE's MCP server did not open for the AI assistant", it) }
        .getOrNull()?.let { opened ->
          agent.onStop(opened.close)
          opened.server.also { mcpEntries[agent] = it }
        }
  }

  // Starts a new agent in the background; a newer generation makes the result stale.
  private fun connect(): CompletableFuture<AcpAgent> {
    // kind and cwd are read on the calling thread before the async start, so later changes don't
    // reach this start.
    val agentKind = kind
    val workDir = cwd
    val gen = ++generation
    // start blocks on downloads, the process launch and the handshake, so it runs on the
    // application pool.
    val starting = CompletableFuture.supplyAsync({ start(agentKind, workDir, gen) }, AppExecutorUtil.getAppExecutorService())
    connecting = starting
    starting.whenComplete { started, error ->
      ui {
        // A result arriving after a newer connect, restart or dispose is stopped here instead of
        // being kept running unused.
        if (gen != generation) { started?.stop(); return@ui }
        if (error != null) {
          // Clearing connecting lets the next ready() start over instead of hitting the stored
          // failure.
          connecting = null
          val why = message(error)
          // Mark the failure on the step that was under way.
          onboarding?.let { card ->
            if (card.state(AgentOnboarding.Step.NODE) != AgentOnboarding.State.DONE)
              card.set(AgentOnboarding.Step.NODE, AgentOnboarding.State.FAILED, CysaraBundle.message("agent.onboarding.node.failed", why))
            else
              card.set(AgentOnboarding.Step.SIGN_IN, AgentOnboarding.State.FAILED, CysaraBundle.message("agent.onboarding.start.failed", agentKind, why))
          }
        }
      }
    }
    return starting
  }

  /**
   * Finds or installs Node.js for npx agents, reporting on the NODE step; each note and step
   * update is dropped once gen is stale.
   */
  private fun node(gen: Int): NodeRuntime.Install {
    val tools = CysaraToolSettings.getInstance().tools
    step(gen, AgentOnboarding.Step.NODE, AgentOnboarding.State.RUNNING)
    val existing = NodeRuntime.find(tools, AcpAgent.nodeDirectories())
    if (existing != null) {
      step(gen, AgentOnboarding.Step.NODE, AgentOnboarding.State.DONE, CysaraBundle.message(if (existing.managed) "agent.onboarding.node.managed" else "agent.onboarding.node.system", existing.version.removePrefix("v")))
      // Update a managed install in the background.
      if (existing.managed) ApplicationManager.getApplication().executeOnPooledThread {
        // Runs with Cancellation.NONE, so the update is not stopped by a restart; a non-null
        // result is noted with its version while gen is current.
        NodeRuntime.update(tools, {}, Cancellation.NONE)?.let { updated -> ui { if (gen == generation) transcript.note(CysaraBundle.message("agent.node.updated", updated.version)) } }
      }
      return existing
    }
    // No Node.js: download Node.js 24.
    ui { if (gen == generation) transcript.note(CysaraBundle.message("agent.node.installing", NodeRuntime.LINE)) }
    step(gen, AgentOnboarding.Step.NODE, AgentOnboarding.State.RUNNING, CysaraBundle.message("agent.onboarding.node.downloading", NodeRuntime.LINE))
    try {
      // Progress lines go to the status label; the cancel check gen != generation stops the
      // download once a restart or dispose bumps generation.
      val install = NodeRuntime.install(tools, { line -> ui { if (gen == generation) status.text = line } }, { gen != generation })
      ui {
        if (gen == generation) {
          status.text = ""
          transcript.note(CysaraBundle.message("agent.node.installed", install.version))
        }
      }
      step(gen, AgentOnboarding.Step.NODE, AgentOnboarding.State.DONE, CysaraBundle.message("agent.onboarding.node.managed", install.version.removePrefix("v")))
      // Put the installed Node.js on the user's PATH.
      val added = try {
        // NodePath.add gets the directory holding npx; an empty result selects the
        // agent.node.path.windows message, otherwise the changed files are listed by name. A
        // failure here only produces a note.
        val files = NodePath.add(install.npx.parent)
        if (files.isEmpty()) CysaraBundle.message("agent.node.path.windows")
        else CysaraBundle.message("agent.node.path.added", files.joinToString("、") { dir -> dir.fileName.toString() })
      } catch (error: Exception) {
        CysaraBundle.message("agent.node.path.failed", error.message ?: error.toString())
      }
      ui { if (gen == generation) transcript.note(added) }
      return install
    } catch (e: CancellationException) {
      throw e
    } catch (e: Exception) {
      // Any other failure becomes an AcpException, whose message is shown as the start error.
      throw AcpException(CysaraBundle.message("agent.node.failed", e.message ?: e.toString()))
    }
  }

  /**
   * Returns the launch command and environment: Npx needs Node.js first, Binary skips it and marks
   * the NODE step done, and a missing distribution or Uvx fails the start.
   */
  private fun launch(kind: AgentKind, gen: Int): Pair<List<String>, Map<String, String>> = when (val d = kind.distribution) {
    null -> throw AcpException(CysaraBundle.message("agent.registry.unsupported", kind))
    is AgentDistribution.Npx -> adapter(kind, d, node(gen).npx, gen)
    // The agent ships its own runtime – no Node.js needed.
    is AgentDistribution.Binary -> {
      step(gen, AgentOnboarding.Step.NODE, AgentOnboarding.State.DONE, CysaraBundle.message("agent.onboarding.node.unneeded", kind))
      adapter(kind, null, null, gen)
    }
    is AgentDistribution.Uvx -> throw AcpException(CysaraBundle.message("agent.registry.uvx"))
  }

  // Uses an installed adapter, else installs one; an npx launch is the
  // fallback when that install fails.
  private fun adapter(kind: AgentKind, npm: AgentDistribution.Npx?, npx: Path?, gen: Int): Pair<List<String>, Map<String, String>> {
    // For Binary agents both npm and npx are null.
    val tools = CysaraToolSettings.getInstance().tools
    // An installed adapter returns at once, with no notes or step changes.
    AcpAdapters.installed(tools, kind)?.let { return AcpAdapters.command(kind, it, npx) }
    val source = CysaraBundle.message(if (npm != null) "agent.adapter.source.npm" else "agent.adapter.source.download")
    ui { if (gen == generation) transcript.note(CysaraBundle.message("agent.adapter.installing", kind, kind.version, source)) }
    step(gen, AgentOnboarding.Step.SIGN_IN, AgentOnboarding.State.RUNNING, CysaraBundle.message("agent.onboarding.adapter.installing", kind, kind.version, source))
    return try {
      // The install is cancelled through the same stale-generation check as the Node.js download.
      val entry = AcpAdapters.install(tools, kind, npx, { line -> ui { if (gen == generation) status.text = line } }, { gen != generation })
      ui { if (gen == generation) { status.text = ""; transcript.note(CysaraBundle.message("agent.adapter.installed", kind, kind.version)) } }
      AcpAdapters.command(kind, entry, npx)
    } catch (e: CancellationException) {
      throw e
    } catch (e: Exception) {
      // Binary agents have no npm distribution to fall back on, so the failure is rethrown after
      // clearing the status.
      if (npm == null || npx == null) { ui { if (gen == generation) status.text = "" }; throw e }
      ui { if (gen == generation) { status.text = ""; transcript.note(CysaraBundle.message("agent.adapter.fallback", kind, e.message ?: e.toString())) } }
      // Npx agents fall back to running the package through npx, after a note naming the install
      // error.
      AcpAgent.npxCommand(npx, npm)
    }
  }

  /**
   * Runs on a pooled thread. The test launcher, when set, replaces launch() and marks NODE done.
   * Returns an agent with a session, or without one when sign-in is required; any other failure
   * stops the process and reaches connect's whenComplete.
   */
  private fun start(kind: AgentKind, cwd: Path, gen: Int): AcpAgent {
    val (command, env) = launcher?.invoke(kind) ?: launch(kind, gen)
    launcher?.let { step(gen, AgentOnboarding.Step.NODE, AgentOnboarding.State.DONE) }
    step(gen, AgentOnboarding.Step.SIGN_IN, AgentOnboarding.State.RUNNING, CysaraBundle.message("agent.onboarding.starting", kind))
    // Handler(gen) binds every callback of this process to this generation.
    val agent = AcpAgent(kind, command, env, cwd, Handler(gen), AgentTerminals(cwd, env))
    try {
      agent.initialize()
      try {
        openSession(agent, gen)
      } catch (e: AcpException) {
        // -32000: the agent needs a sign-in first.
        if (e.code != AcpException.AUTH_REQUIRED) throw e
        // The agent is still returned without a session; signIn or ready() opens one later because
        // sessionId is null.
        ui { if (gen == generation) signInRequired(agent) }
        step(gen, AgentOnboarding.Step.SIGN_IN, AgentOnboarding.State.ACTION, CysaraBundle.message("agent.onboarding.sign.in", kind))
      }
    } catch (e: Exception) {
      // The process is stopped before rethrowing, so a failed handshake leaves no child process
      // behind.
      agent.stop()
      throw e
    }
    return agent
  }

  /**
   * newSession may fail wrapped in ExecutionException; the cause is rethrown so start can read the
   * AcpException code. The result is applied on the EDT only while gen is current.
   */
  internal fun openSession(agent: AcpAgent, gen: Int) {
    val result = runCatching { agent.newSession(setup(agent)) }
      .getOrElse { throw (it as? ExecutionException)?.cause ?: it }
    ui {
      if (gen == generation) applySession(result, agent)
    }
  }

  /**
   * Runs on the EDT. modeBeforeGuided is cleared first because a mode saved from an earlier
   * session doesn't belong to this one, then guided mode is reapplied to the new session's mode.
   */
  private fun applySession(result: JsonObject, target: AcpAgent) {
    onboarding?.set(AgentOnboarding.Step.SIGN_IN, AgentOnboarding.State.DONE, CysaraBundle.message("agent.onboarding.ready", kind))
    showOptions(ConfigOption.parseAll(result))
    if (settings.state.guided) { modeBeforeGuided = null; applyGuided(true, target) }
  }

  /**
   * Called from pooled threads. With no connection it starts one on the EDT, where connect touches
   * UI fields, then blocks until the agent is up; a failed start surfaces from get() as
   * ExecutionException. A missing session, as after a sign-in, is opened here.
   */
  private fun ready(): AcpAgent {
    val future = connecting ?: onEdt { connect() }
    val current = future.get()
    if (current.sessionId == null) openSession(current, generation)
    return current
  }

  /**
   * disconnect() bumps generation first, so pending callbacks of the old agent are ignored before
   * the UI is cleared; connect() runs last with the possibly changed kind.
   */
  internal fun restart() {
    disconnect()
    transcript.clear()
    content.displayName = ""
    usage.text = ""
    attachments.clear()
    updateChips()
    changes.clear()
    commands = emptyList()
    welcome()
    busy(false, "")
    connect()
  }

  // Closes the old session and stops its agent once it has started.
  private fun disconnect() {
    // thenAccept runs once the start completes, so an agent still starting is closed and stopped
    // when it comes up; a failed start skips it.
    connecting?.thenAccept { it.closeSession(); it.stop() }
    connecting = null
    generation++
    showOptions(emptyList())
  }

  /**
   * Opens a past session from the dialog in the same agent process, loading it when the agent
   * supports load and resuming it otherwise.
   */
  private fun showHistory() {
    val current = agent ?: return
    val dialog = SessionHistoryDialog(project, current, cwd)
    if (!dialog.showAndGet()) return
    val chosen = dialog.selected ?: return
    // Checked once here and used on the pooled thread below.
    val canLoad = current.sessionCapability("load")
    // Close the conversation being left before opening the chosen one.
    current.closeSession()

    transcript.clear()
    usage.text = ""
    content.displayName = chosen.title
    val gen = generation
    busy(true, CysaraBundle.message("agent.history.opening"))
    background {
      try {
        // Both calls block on the pooled thread; the setup is rebuilt for the chosen session.
        val result = if (canLoad) current.loadSession(chosen.sessionId, setup(current)) else current.resumeSession(chosen.sessionId, setup(current))
        ui {
          if (gen != generation) return@ui
          if (!canLoad) transcript.note(CysaraBundle.message("agent.history.resumed", kind))
          // The continued conversation needs no project brief.
          briefed += chosen.sessionId
          applySession(result, current)
          transcript.endTurn()
          busy(false, "")
        }
      } catch (e: Exception) {
        failed(e, gen)
      }
    }
  }

  // Forks the session: the agent keeps its context under a new session id.
  private fun fork() {
    // Does nothing until the agent has started; the toolbar enables it only with fork capability,
    // a session and no running turn.
    val current = agent ?: return
    val gen = generation
    background {
      try {
        val result = current.forkSession(setup(current))
        // The fork keeps the context, so it needs no project brief.
        current.sessionId?.let { fresh -> ui { briefed += fresh } }
        // Applied only while gen is current, so a fork finishing after a restart changes nothing.
        ui {
          if (gen == generation) {
            applySession(result, current)
            transcript.note(CysaraBundle.message("agent.forked"))
          }
        }
      } catch (e: Exception) {
        failed(e, gen)
      }
    }
  }

  // -32000: the agent has no credential. Say so, and offer to sign in.
  private fun signInRequired(agent: AcpAgent) {
    // The warning shows even when the agent lists no methods; the chooser opens only when there
    // are some.
    transcript.note(CysaraBundle.message("agent.auth.needed", kind), "warning")
    // A null anchor centres the chooser on the panel.
    if (agent.authMethods.isNotEmpty()) chooseSignIn(agent, null)
  }

  /**
   * Builds the popup from the agent's auth methods, plus logout when the capability is reported,
   * plus a no-op entry when neither exists.
   */
  private fun showAuthMenu(e: AnActionEvent) {
    val current = agent ?: return
    val group = DefaultActionGroup().apply {
      current.authMethods.forEach { method ->
        add(DumbAwareAction.create(CysaraBundle.message("agent.auth.with", method.name)) { signIn(current, method) })
      }
      // Logging out is offered only to agents that report `auth.logout`.
      if (current.capabilities.has("auth", "logout"))
        add(DumbAwareAction.create(CysaraBundle.message("agent.auth.logout")) { logout(current) })
      // With no methods, still show something.
      if (childrenCount == 0)
        // Keeps the popup from being empty when there are no methods and no logout.
        add(DumbAwareAction.create(CysaraBundle.message("agent.auth.none")) {})
    }
    JBPopupFactory.getInstance()
      .createActionGroupPopup(CysaraBundle.message("agent.auth"), group, e.dataContext, JBPopupFactory.ActionSelectionAid.SPEEDSEARCH, false)
      .showUnderneathOf((e.inputEvent?.component as? JComponent) ?: component)
  }

  // Signs in directly with a single method, otherwise lets the user pick one.
  private fun chooseSignIn(agent: AcpAgent, anchor: JComponent?) {
    // A single method skips the chooser.
    val methods = agent.authMethods
    if (methods.size == 1) return signIn(agent, methods.single())
    JBPopupFactory.getInstance()
      .createPopupChooserBuilder(methods)
      .setTitle(CysaraBundle.message("agent.auth.choose", kind))
      .setRenderer(object : ColoredListCellRenderer<AuthMethod>() {
        override fun customizeCellRenderer(
          list: JList<out AuthMethod>, value: AuthMethod?, index: Int, selected: Boolean, focused: Boolean,
        ) {
          icon = AllIcons.General.User
          value ?: return
          // API-key methods are drawn plain, the others bold.
          append(value.name, if (value.apiKey) SimpleTextAttributes.REGULAR_ATTRIBUTES else SimpleTextAttributes.REGULAR_BOLD_ATTRIBUTES)
        }
      })
      .setItemChosenCallback { signIn(agent, it) }
      .createPopup()
      .showInCenterOf(anchor ?: component)
  }

  /**
   * API-key methods ask for the key first; cancelling that dialog returns before anything starts.
   * The key is read from the password field into a String.
   */
  private fun signIn(agent: AcpAgent, method: AuthMethod) {
    // An API key method asks for the key first.
    val key = if (method.apiKey) {
      ApiKeyDialog(project, method).let { if (it.showAndGet()) it else null }?.field?.password?.concatToString()
        ?: return
    } else null

    // The sign-in runs in the background.
    signingIn = true
    // Captured so an error after a restart is ignored by failed().
    val gen = generation
    // Cancellable progress task; cancelling makes waitCancellable or runLogin throw an
    // AcpException.
    object : Task.Backgroundable(project, CysaraBundle.message("agent.auth.progress", kind), true) {
      override fun run(indicator: ProgressIndicator) {
        if (key != null) waitCancellable(agent.authenticate(method, key), indicator)
        else runLogin(method, agent, indicator)
        // The session is opened here only for the generation that began the sign-in, and only when
        // the agent has none yet.
        if (gen == generation && agent.sessionId == null) openSession(agent, gen)
      }

      /**
       * Errors, cancellation included, go through failed(), which ignores them once gen is stale.
       */
      override fun onThrowable(error: Throwable) = failed(error, gen)

      /**
       * Runs whether run succeeded or threw, re-enabling the sign-in action.
       */
      override fun onFinished() { signingIn = false }
    }.queue()
  }

  // Runs the method's login command, streaming its output to the transcript;
  // cancelling the progress, or ten minutes, stops it.
  internal fun runLogin(method: AuthMethod, agent: AcpAgent, indicator: ProgressIndicator) {
    // Put the found Node.js on PATH for the login command.
    val node = NodeRuntime.find(CysaraToolSettings.getInstance().tools, AcpAgent.nodeDirectories())
    // The login command runs in cwd with stderr merged into stdout, so one reader sees all output.
    val process = ProcessBuilder(method.command)
      .directory(cwd.toFile())
      .redirectErrorStream(true)
      .apply {
        // PATH is replaced by the found Node.js path; method.env is applied after it and can
        // override PATH as well.
        node?.let { environment()["PATH"] = AcpAgent.nodePath(it.npx) }
        environment().putAll(method.env)
      }
      .start()
    // Closing stdin gives a command that reads input an end of input instead of a wait.
    process.outputStream.close()
    // Read the output on a daemon thread.
    val reader = Thread {
      // Each non-blank line is noted in the transcript; the last URL seen goes to the progress
      // detail line, so a sign-in link stays visible.
      process.inputStream.bufferedReader().useLines { lines ->
        lines.forEach { output ->
          if (output.isNotBlank()) ui { transcript.note(output) }
          // Show any URL in the progress line.
          Regex("https?://\\S+").find(output)?.let { indicator.text2 = it.value }
        }
      }
    }.apply { isDaemon = true; start() }
    // Deadline ten minutes out, measured with nanoTime so wall-clock changes don't move it.
    val giveUp = System.nanoTime() + TimeUnit.MINUTES.toNanos(10)
    // Polls every 200 ms so cancellation and the deadline are checked while the command runs.
    while (!process.waitFor(200, TimeUnit.MILLISECONDS)) {
      if (indicator.isCanceled || System.nanoTime() > giveUp) {
        process.destroyForcibly()
        throw AcpException(CysaraBundle.message("agent.auth.cancelled"))
      }
    }
    // A non-zero exit fails the sign-in and names the exit code.
    if (process.exitValue() != 0) throw AcpException(CysaraBundle.message("agent.auth.failed", process.exitValue()))
  }

  /**
   * Notes the logout on success; failures go through failed() with the captured gen.
   */
  private fun logout(agent: AcpAgent) {
    val gen = generation
    background {
      try {
        agent.logout().get()
        ui { transcript.note(CysaraBundle.message("agent.auth.out", kind)) }
      } catch (e: Exception) {
        failed(e, gen)
      }
    }
  }

  /**
   * Waits in 200 ms slices so the progress cancel is noticed; on cancel the future is cancelled
   * and an AcpException thrown. A failed future's ExecutionException propagates from get().
   */
  internal fun <T> waitCancellable(future: CompletableFuture<T>, indicator: ProgressIndicator): T {
    while (true) {
      try {
        return future.get(200, TimeUnit.MILLISECONDS)
      } catch (e: TimeoutException) {
        if (indicator.isCanceled) {
          future.cancel(true)
          throw AcpException(CysaraBundle.message("agent.auth.cancelled"))
        }
      }
    }
  }

  // Puts [text] in the input and sends it; while a turn runs it waits there.
  fun ask(text: String) {
    input.text = text
    // While busy, the text waits in the input with a status message; a later Send submits or
    // steers it.
    if (busy) { status.text = CysaraBundle.message("agent.ask.waiting"); input.requestFocusInWindow() } else submit()
  }

  /**
   * Runs on the EDT. Sends the input plus attachments as one prompt; the blocking work runs on a
   * pooled thread and ends in busy(false) or failed().
   */
  internal fun submit() {
    val text = input.text.trim()
    // Text alone or attachments alone are enough to send.
    if (text.isEmpty() && attachments.isEmpty()) return
    // While the agent is answering, the text steers the running turn.
    if (busy) { steer(text); return }
    // Sending needs a valid license.
    if (!LicenseGate.check(project)) return
    // The active file goes along unless it is already attached.
    val sent = attachments.toMutableList()
    // The open editor's file goes first unless an attachment with the same path is already listed;
    // a selection from that file has the same path, so it keeps the whole file out.
    if (settings.state.attachCurrentFile) currentFile()?.let { current ->
      if (sent.none { it is Attachment.File && it.path == current.path }) sent.add(0, current)
    }
    // Input and chips are cleared before the background work, so attachments added meanwhile start
    // a fresh list.
    input.text = ""
    attachments.clear()
    updateChips()
    transcript.userMessage(text, sent.map { it.label })
    // Says "starting" while the agent is not up, since ready() below waits for it.
    busy(true, CysaraBundle.message(if (agent == null) "agent.starting" else "agent.thinking", kind))
    // Captured so the turn's result is dropped if a restart happens meanwhile.
    val gen = generation
    onboarding?.let { card ->
      if (card.state(AgentOnboarding.Step.ASK) != AgentOnboarding.State.DONE)
        card.set(AgentOnboarding.Step.ASK, AgentOnboarding.State.RUNNING)
    }
    background {
      // Session that got the brief with this prompt; it is briefed again if the prompt fails.
      var briefedNow: String? = null
      try {
        // Blocks until the agent and its session exist.
        val current = ready()
        // A warning only; the attachments still go to AgentPrompt.blocks together with
        // promptsImages.
        if (sent.any { it is Attachment.Image } && !current.promptsImages)
          ui { transcript.note(CysaraBundle.message("agent.attach.no.images", kind), "warning") }
        ui { status.text = CysaraBundle.message("agent.thinking", kind) }
        // preface reports the session it briefed, so a failed prompt can undo that mark below.
        val preface = preface(current) { briefedNow = it }
        val started = System.nanoTime()
        // get() blocks until the turn ends; updates during the turn arrive through Handler.
        val result = current.prompt(AgentPrompt.blocks(
          text, sent, current.embedsContext, current.promptsImages, preface,
        )).get()
        // Only metadata is captured, never the prompt or reply text.
        Analytics.capture("agent_prompt", mapOf(
          "agent" to kind.id,
          "attachments" to sent.size,
          "stop_reason" to result.stopReason,
          "duration_ms" to (System.nanoTime() - started) / 1_000_000,
          "tokens" to result.usage?.int("totalTokens"),
        ))
        ui {
          if (gen != generation) return@ui
          showChanges()
          // The first successful answer completes the onboarding card.
          onboarding?.let { finishOnboarding(it) }
          result.usage?.int("totalTokens")?.let { usage.toolTipText = CysaraBundle.message("agent.usage.turn", it) }
          // Listed stop reasons are shown in the status; any other reason leaves it empty.
          busy(false, when (result.stopReason) {
            "max_turn_requests" -> CysaraBundle.message("agent.stopped.limit")
            "cancelled" -> CysaraBundle.message("agent.cancelled")
            "refusal" -> CysaraBundle.message("agent.stopped.refusal")
            "max_tokens" -> CysaraBundle.message("agent.stopped.limit")
            else -> ""
          })
        }
      } catch (e: Exception) {
        // Removing the mark makes the next prompt to that session carry the brief again.
        briefedNow?.let { failedSession -> ui { briefed -= failedSession } }
        failed(e, gen)
      }
    }
  }

  // The first answer completes onboarding for this agent.
  private fun finishOnboarding(card: AgentOnboarding) {
    // Once ASK is done, the onboarded list is not written again.
    if (card.state(AgentOnboarding.Step.ASK) == AgentOnboarding.State.DONE) return
    card.set(AgentOnboarding.Step.ASK, AgentOnboarding.State.DONE, CysaraBundle.message("agent.onboarding.done", kind))
    // Stored as a comma-joined, deduplicated list of kind ids.
    settings.state.onboarded = (onboardedKinds() + kind.id).distinct().joinToString(",")
  }

  // Offers to revert the files the agent changed this turn.
  private fun showChanges() {
    // With no touched files there is nothing to offer; otherwise the transcript gets an entry
    // whose action reverts them.
    val touched = changes.take()
    if (touched.isEmpty()) return
    transcript.changes(touched) {
      AgentTurnChanges.revert(project, touched)
    }
  }

  // Text sent ahead of the prompt: the project brief once per session, and the
  // guided-mode instruction.
  private fun preface(agent: AcpAgent, onBriefed: (String) -> Unit = {}): List<String> {
    // briefed.add runs on the EDT and is true only the first time for an id, so one prompt per
    // session gets the brief; no session id means no brief. The mark stays even when brief()
    // returns null.
    val id = agent.sessionId
    val brief = if (id != null && onEdt { briefed.add(id) }) AgentProjectBrief.brief(project, cysaraToolsAvailable())?.also { onBriefed(id) } else null
    return listOfNotNull(brief) + guidance()
  }

  /**
   * The brief mentions the IDE tools only when the setting is on and a provider exists.
   */
  private fun cysaraToolsAvailable() =
    settings.state.ideMcpServer && IdeMcpProvider.getInstance() != null

  // Guided mode's instruction, sent with every prompt while it is on.
  private fun guidance() =
    if (settings.state.guided) listOf(AgentProjectBrief.GUIDED) else emptyList()

  // Guided mode switches the session to its read-only mode and, when turned
  // off, back to the mode it had before.
  private fun applyGuided(on: Boolean, agent: AcpAgent? = this.agent) {
    // Needs a mode option and a read-only choice for it; otherwise guided mode changes only the
    // prompt guidance.
    val mode = options.find { it.isMode } ?: return
    val readOnly = readOnlyChoice(mode) ?: return
    if (on) {
      // Already read-only: nothing is saved, so turning guided off later leaves the mode as it is.
      if (mode.currentValue == readOnly) return
      modeBeforeGuided = mode.currentValue
      // choose sends the value to the agent; currentValue rebuilds the bar so the combo box shows
      // it.
      choose(mode, readOnly, agent); currentValue(mode.id, readOnly)
    } else {
      val previous = modeBeforeGuided ?: return
      modeBeforeGuided = null
      // Leave a mode the user picked meanwhile alone.
      if (mode.currentValue != readOnly) return
      // Restores the saved mode: default becomes plan when turned on, then turning off while still
      // on plan goes back to default.
      choose(mode, previous, agent); currentValue(mode.id, previous)
    }
  }

  // Sends text into the running turn, for agents that accept it.
  private fun steer(text: String) {
    // For agents that cannot steer the call does nothing and the text stays in the input.
    val current = agent?.takeIf { it.canSteer } ?: return
    if (text.isEmpty()) return
    input.text = ""; transcript.userMessage(text)
    // Steering sends the text with the guided guidance, but no attachments or brief.
    current.steer(AgentPrompt.blocks(text, emptyList(), false, false, guidance()))
      .whenComplete { _, e -> if (e != null) ui { transcript.note(CysaraBundle.message("agent.error", kind, message(e)), "error") } }
  }

  /**
   * Also toggles Stop and the agent picker and sets the status line.
   */
  private fun busy(on: Boolean, text: String) {
    busy = on
    stop.isEnabled = on
    picker.isEnabled = !on
    status.text = text
    // While a turn runs, Send stays enabled as Steer for agents that can steer.
    val steering = on && agent?.canSteer == true
    // Send is disabled during a turn unless the agent can steer, when it is relabelled Steer.
    send.isEnabled = !on || steering
    send.text = CysaraBundle.message(if (steering) "agent.steer" else "agent.send")
    // Leaving busy closes the transcript's current turn.
    if (!on) transcript.endTurn()
  }

  /**
   * Callable from any thread; the UI work runs on the EDT and is skipped once gen is stale.
   * Reverts are offered for files changed before the error, a running ASK step is marked failed,
   * and an auth error with a connected agent becomes the sign-in offer.
   */
  internal fun failed(e: Throwable, gen: Int) {
    val cause = (e as? ExecutionException)?.cause ?: e
    ui {
      if (gen != generation) return@ui
      showChanges()
      onboarding?.takeIf { it.state(AgentOnboarding.Step.ASK) == AgentOnboarding.State.RUNNING }
        ?.set(AgentOnboarding.Step.ASK, AgentOnboarding.State.FAILED, CysaraBundle.message("agent.onboarding.ask.failed"))
      val current = agent
      if (cause is AcpException && cause.code == AcpException.AUTH_REQUIRED && current != null) {
        // -32000: a sign-in is needed.
        signInRequired(current)
      } else {
        transcript.note(CysaraBundle.message("agent.error", kind, message(cause)), "error")
      }
      busy(false, "")
    }
  }

  /**
   * Unwraps one ExecutionException level and falls back to toString when the message is null.
   */
  private fun message(e: Throwable): String {
    val cause = (e as? ExecutionException)?.cause ?: e
    return cause.message ?: cause.toString()
  }

  // Session config options as controls in the options bar.
  private fun showOptions(list: List<ConfigOption>) {
    // Replaces every control; an empty list clears the bar on disconnect and close.
    options = list
    // Building the controls fires their listeners; they ignore it while this is set.
    updatingOptions = true
    optionsBar.removeAll()
    modeBox = null
    // The mode comes first.
    for (option in list.sortedBy { !it.isMode }) {
      // "boolean" options become a checkbox whose state is sent as "true" or "false"; any other
      // type becomes a combo box of its choices.
      val control = if (option.type == "boolean") {
        JBCheckBox(option.name, option.currentValue.toBoolean()).apply {
          addActionListener { if (!updatingOptions) choose(option, isSelected.toString()) }
        }
      } else {
        ComboBox(option.choices.toTypedArray()).apply {
          // A current value matching no choice leaves the box on its first item.
          option.choices.find { it.value == option.currentValue }?.let { selectedItem = it }
          renderer = object : ColoredListCellRenderer<ConfigChoice>() {
            override fun customizeCellRenderer(list: JList<out ConfigChoice>, value: ConfigChoice?, index: Int, selected: Boolean, hasFocus: Boolean) {
              value ?: return
              append(value.name)
            }
          }
          addActionListener { if (!updatingOptions) (selectedItem as? ConfigChoice)?.let { choose(option, it.value) } }
          // The mode's combo box is kept for cycleMode.
          if (option.isMode) modeBox = this
        }
      }
      val modeAdvice = if (option.isMode) " " + CysaraBundle.message("agent.mode.tooltip") else ""
      // The tooltip joins the non-empty name and description with a dash and adds the mode advice
      // to the mode control.
      control.toolTipText = listOf(option.name, option.description).filter { it.isNotEmpty() }.joinToString(" — ") + modeAdvice
      optionsBar.add(control)
    }
    // Guided mode needs a mode to switch.
    if (list.any { it.isMode }) JBCheckBox(CysaraBundle.message("agent.guided"), settings.state.guided).apply {
      toolTipText = CysaraBundle.message("agent.guided.tooltip")
      addActionListener {
        if (updatingOptions) return@addActionListener
        // The setting is saved before applyGuided, so preface and later sessions follow it.
        settings.state.guided = isSelected
        applyGuided(isSelected)
      }
    }.also { optionsBar.add(it) }
    // Cleared only after every control is built.
    updatingOptions = false
    optionsBar.revalidate(); optionsBar.repaint()
  }

  /**
   * Records the value in options first, sends it, and rebuilds the bar from the list the agent
   * returns; on error only a note is shown and options keep the new value. The choice's
   * description, if any, goes to the status line.
   */
  private fun choose(option: ConfigOption, value: String, agent: AcpAgent? = this.agent) {
    val target = agent ?: return
    option.choices.find { it.value == value }?.description?.takeIf { it.isNotEmpty() }?.let { status.text = it }
    options = options.map { if (it.id == option.id) it.copy(currentValue = value) else it }
    target.setConfigOption(option, value).whenComplete { list, e ->
      ui {
        if (e != null) transcript.note(CysaraBundle.message("agent.error", kind, message(e)), "error")
        else list?.let { showOptions(it) }
      }
    }
  }

  // Selects the next mode, wrapping around.
  internal fun cycleMode() {
    // Setting selectedIndex fires the combo box listener, which sends the choice; with three modes
    // the index goes 0, 1, 2, 0.
    val box = modeBox ?: return
    if (box.itemCount < 2) return
    box.selectedIndex = (box.selectedIndex + 1) % box.itemCount
  }

  /**
   * A local update only, with no request to the agent; used for a mode the agent reported itself
   * or that choose already sent.
   */
  private fun currentValue(configId: String, value: String) {
    options = options.map { if (it.id == configId) it.copy(currentValue = value) else it }
    showOptions(options)
  }

  // Slash commands: a popup above the input lists the commands matching what
  // follows the "/".
  internal fun suggestCommands() {
    // A query exists only while the text starts with "/" and has no space or line break: "/rev"
    // gives "rev", while "/review x" gives none and the popup closes.
    val query = input.text.takeIf { it.startsWith("/") && !it.contains(' ') && !it.contains('\n') }?.drop(1)
    // Matching is a case-insensitive prefix on the command name.
    val matches = query?.let { q -> commands.filter { it.name.startsWith(q, ignoreCase = true) } } ?: emptyList()
    // Any open popup is closed first, so each edit rebuilds it.
    commandPopup?.cancel(); commandPopup = null
    // Nothing to offer when the only match is already typed out.
    if (matches.isEmpty() || (matches.size == 1 && matches.single().name == query)) return
    val list = JBList(matches).apply {
      selectedIndex = 0
      // The list is as wide as the input.
      fixedCellWidth = input.width
      visibleRowCount = minOf(10, matches.size)
      cellRenderer = object : ColoredListCellRenderer<AvailableCommand>() {
        override fun customizeCellRenderer(list: JList<out AvailableCommand>, value: AvailableCommand?, index: Int, selected: Boolean, hasFocus: Boolean) {
          value ?: return
          append("/" + value.name)
          if (value.hint.isNotEmpty()) append("  " + value.hint, SimpleTextAttributes.GRAYED_ATTRIBUTES)
        }
      }
    }
    // The popup does not take focus, so typing continues in the input.
    commandPopup = JBPopupFactory.getInstance().createListPopupBuilder(list)
      .setRequestFocus(false)
      .setCancelOnClickOutside(true)
      .setItemChoosenCallback { list.selectedValue?.let(::useCommand) }
      .createPopup().also { popup ->
        popup.content.putClientProperty(LIST_KEY, list)
        // Shown above the input.
        val height = popup.content.preferredSize.height
        // A y of minus the popup's height places it right above the input.
        popup.show(RelativePoint(input, Point(0, -height)))
      }
  }

  // The popup has no focus, so the input's keys drive its list. Returns true
  // when the key was used.
  internal fun commandKey(e: KeyEvent): Boolean {
    // No popup returns false, leaving the key to the input's other shortcuts.
    val popup = commandPopup ?: return false
    val list = popup.content.getClientProperty(LIST_KEY) as? JBList<*> ?: return false
    when (e.keyCode) {
      // Down and Up stop at the last and first rows instead of wrapping.
      KeyEvent.VK_DOWN -> list.selectedIndex = (list.selectedIndex + 1).coerceAtMost(list.model.size - 1)
      KeyEvent.VK_UP -> list.selectedIndex = (list.selectedIndex - 1).coerceAtLeast(0)
      // Tab or Enter with Shift, Meta or Control falls through, so Shift+Enter still breaks the
      // line and Shift+Tab still cycles modes.
      KeyEvent.VK_TAB, KeyEvent.VK_ENTER ->
        if (!e.isShiftDown && !e.isMetaDown && !e.isControlDown) (list.selectedValue as? AvailableCommand)?.let(::useCommand)
        else return false
      // Escape closes the popup without changing the input.
      KeyEvent.VK_ESCAPE -> { popup.cancel(); commandPopup = null }
      else -> return false
    }
    list.ensureIndexIsVisible(list.selectedIndex)
    e.consume()
    return true
  }

  private fun useCommand(command: AvailableCommand) {
    commandPopup?.cancel(); commandPopup = null
    // The trailing space means suggestCommands, fired by this change, finds no query, so the popup
    // stays closed.
    input.text = "/${command.name} "
    // The command's hint replaces the input hint.
    input.emptyText.setText(command.hint.ifEmpty { CysaraBundle.message("agent.input.hint", kind) })
    input.requestFocusInWindow()
  }

  // Attachments: the current file, the selection, files or images.
  private fun showAttachMenu(anchor: JComponent) {
    // The file choosers attach every chosen file; a missing editor or selection is only reported
    // as a note.
    val group = DefaultActionGroup(
      DumbAwareAction.create(CysaraBundle.message("agent.attach.file.current")) { e ->
        currentFile()?.let(::attach) ?: transcript.note(CysaraBundle.message("agent.attach.no.file"))
      },
      DumbAwareAction.create(CysaraBundle.message("agent.attach.selection")) { e ->
        currentSelection()?.let(::attach) ?: transcript.note(CysaraBundle.message("agent.attach.no.selection"))
      },
      DumbAwareAction.create(CysaraBundle.message("agent.attach.file")) { e ->
        chooseFiles(images = false)
      },
      DumbAwareAction.create(CysaraBundle.message("agent.attach.image")) { e ->
        chooseFiles(images = true)
      },
    )
    JBPopupFactory.getInstance()
      .createActionGroupPopup(null, group, DataManager.getInstance().getDataContext(anchor), JBPopupFactory.ActionSelectionAid.SPEEDSEARCH, false)
      .showUnderneathOf(anchor)
  }

  /**
   * Null when no text editor is selected or its document has no local file path.
   */
  private fun currentFile(): Attachment.File? {
    val editor = FileEditorManager.getInstance(project).selectedTextEditor ?: return null
    val file = FileDocumentManager.getInstance().getFile(editor.document) ?: return null
    val path = file.toNioPathOrNull() ?: return null
    // The in-memory document, so unsaved edits are what the agent sees.
    return Attachment.File(path, editor.document.text)
  }

  private fun currentSelection(): Attachment.File? {
    val editor = FileEditorManager.getInstance(project).selectedTextEditor ?: return null
    val selection = editor.selectionModel
    if (!selection.hasSelection()) return null
    val file = FileDocumentManager.getInstance().getFile(editor.document) ?: return null
    val path = file.toNioPathOrNull() ?: return null
    val lines = editor.document.let { it.getLineNumber(selection.selectionStart) + 1..it.getLineNumber(selection.selectionEnd) + 1 }
    return Attachment.File(path, selection.selectedText ?: "", lines)
  }

  /**
   * Files with an image extension become images with their bytes read from disk, whichever chooser
   * was used; the others are attached as text.
   */
  private fun chooseFiles(images: Boolean) {
    val descriptor = if (images) FileChooserDescriptorFactory.createMultipleFilesNoJarsDescriptor()
      .withExtensionFilter(CysaraBundle.message("agent.attach.image"), *IMAGE_TYPES.keys.toTypedArray())
      else FileChooserDescriptorFactory.createMultipleFilesNoJarsDescriptor()
    FileChooser.chooseFiles(descriptor, project, ProjectUtil.guessProjectDir(project)) { files ->
      files.forEach { virtual ->
        val path = virtual.toNioPathOrNull() ?: return@forEach
        // The extension is lowercased, so "Shot.PNG" maps to image/png.
        IMAGE_TYPES[path.extension.lowercase()]?.let { mime ->
          attach(Attachment.Image(path.fileName.toString(), Files.readAllBytes(path), mime))
          return@forEach
        }
        // An open document's text wins over the file on disk.
        val text = ReadAction.compute<String?, RuntimeException> {
          // A file with no loaded document is read from disk.
          FileDocumentManager.getInstance().getDocument(virtual)?.text }
          ?: path.readText()
        attach(Attachment.File(path, text))
      }
    }
  }

  // Attaches a clipboard image as PNG when the clipboard holds no text.
  internal fun pasteImage(): Boolean {
    // Text on the clipboard wins and returns false so the normal paste runs; no image, or a failed
    // read, also returns false.
    val clipboard = Toolkit.getDefaultToolkit().systemClipboard
    if (clipboard.isDataFlavorAvailable(DataFlavor.stringFlavor) || !clipboard.isDataFlavorAvailable(DataFlavor.imageFlavor)) return false
    val image = runCatching { clipboard.getData(DataFlavor.imageFlavor) as Image }.getOrNull() ?: return false
    // Sizes are clamped to at least 1 because getWidth and getHeight return -1 while the image's
    // size is unknown.
    val picture = BufferedImage(image.getWidth(null).coerceAtLeast(1), image.getHeight(null).coerceAtLeast(1), BufferedImage.TYPE_INT_ARGB)
    picture.createGraphics().apply { drawImage(image, 0, 0, null); dispose() }
    val out = ByteArrayOutputStream()
    // The image is redrawn into an ARGB buffer and encoded as PNG whatever the clipboard's image
    // type.
    ImageIO.write(picture, "png", out)
    attach(Attachment.Image(CysaraBundle.message("agent.attach.pasted"), out.toByteArray(), "image/png"))
    return true
  }

  /**
   * Warns only when the agent is already connected; before that, submit gives the warning.
   */
  private fun attach(a: Attachment) {
    // Warn when the running agent does not take images.
    if (a is Attachment.Image) agent?.takeIf { !it.promptsImages }?.let {
      transcript.note(CysaraBundle.message("agent.attach.no.images", kind), "warning")
    }
    attachments.add(a)
    updateChips()
  }

  /**
   * Rebuilds all chips from attachments; each close label removes its own attachment and rebuilds
   * again.
   */
  private fun updateChips() {
    chips.removeAll()
    for (a in attachments) {
      val chip = JPanel(FlowLayout(FlowLayout.LEFT, JBUI.scale(2), 0)).apply {
        border = JBUI.Borders.customLine(UIUtil.getBoundsColor(), 1)
        add(JBLabel(a.label, if (a is Attachment.Image) AllIcons.FileTypes.Image else AllIcons.FileTypes.Text, SwingConstants.LEFT))
        val remove = JBLabel(AllIcons.Actions.Close).apply {
          toolTipText = CysaraBundle.message("agent.attach.remove")
          cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
          addMouseListener(object : MouseAdapter() {
            override fun mouseClicked(e: MouseEvent) { attachments.remove(a); updateChips() }
          })
        }
        add(remove)
      }
      chips.add(chip)
    }
    // The row hides when nothing is attached.
    chips.isVisible = attachments.isNotEmpty()
    chips.revalidate(); chips.repaint()
  }

  // `used / size` of the context window, plus the cost when reported.
  private fun showUsage(update: JsonObject) {
    // Needs both used and size or shows nothing. used 45000, size 200000, cost 0.01234 USD give
    // "45k / 200k  ·  0.0123 USD"; tokens truncates 45999 to 45k and turns 1000000 into 1M.
    val used = update.int("used") ?: return
    val size = update.int("size") ?: return
    val cost = update.obj("cost")
      ?.let { obj ->
        val amount = (obj["amount"] as? JsonPrimitive)?.doubleOrNull ?: return@let ""
        "  ·  %.4f %s".format(amount, obj.string("currency"))
      }.orEmpty()
    usage.text = "${tokens(used)} / ${tokens(size)}$cost"
    usage.toolTipText = CysaraBundle.message("agent.usage", used, size)
  }

  /**
   * Runs block later on the EDT; the condition discards it once the project is disposed.
   */
  internal fun ui(block: () -> Unit) = ApplicationManager.getApplication().invokeLater({ block() }, Condition<Any?> { project.isDisposed })

  /**
   * Runs block on the EDT and waits; an exception thrown there is rethrown on the calling thread.
   */
  private fun <T> onEdt(block: () -> T): T {
    var result: Result<T>? = null
    ApplicationManager.getApplication().invokeAndWait { result = runCatching(block) }
    return result!!.getOrThrow()
  }

  /**
   * Fire-and-forget on a pooled thread; callers catch their own errors inside block.
   */
  private fun background(block: () -> Unit) {
    ApplicationManager.getApplication().executeOnPooledThread { block() }
  }

  override fun dispose() {
    // The project's AgentAsk.PANEL entry is cleared only when it still points at this panel.
    if (project.getUserData(AgentAsk.PANEL) === this) project.putUserData(AgentAsk.PANEL, null)
    commandPopup?.cancel()
    // Makes pending callbacks stale.
    generation++
    // Stops the agent once its start completes.
    connecting?.thenAccept { it.stop() }
    connecting = null
  }

  // Callbacks from the agent of one connection; those from an older
  // connection are ignored.
  private inner class Handler(private val gen: Int) : AcpClientHandler {
    /**
     * Compared with the panel's volatile generation, so late messages from a replaced connection
     * are ignored.
     */
    private val current get() = gen == generation

    /**
     * Runs on the EDT. With a session attached, updates for other session ids are dropped; before
     * one is attached, all pass.
     */
    override fun update(sessionId: String, update: JsonObject) = ui {
      if (!current) return@ui
      val attached = agent?.sessionId
      // Updates for another session are dropped.
      if (attached != null && sessionId != agent?.sessionId) return@ui
      // Dispatches on sessionUpdate; kinds not listed are ignored.
      when (update.string("sessionUpdate")) {
        "agent_message_chunk", "agent_thought_chunk", "user_message_chunk",
        "compaction_summary_chunk" ->
          update.obj("content")?.let { transcript.chunk(update.string("sessionUpdate"), it) }
        "config_option_update" ->
          update.array("configOptions").mapNotNull { ConfigOption.parse(it) }
            .takeIf { it.isNotEmpty() }?.let { showOptions(it) }
        "available_commands_update" -> commands = AvailableCommand.parseAll(update)
        "notice" -> transcript.note(
          listOf(update.string("title"), update.string("description")).filter { it.isNotEmpty() }.joinToString("\n"),
          update.string("severity").ifEmpty { "info" },
        )
        "current_mode_update" -> options.find { it.isMode }?.let { currentValue(it.id, update.string("currentModeId")) }
        "plan" -> transcript.plan(update.array("entries"))
        "usage_update" -> showUsage(update)
        "session_info_update" ->
          (update["title"] as? JsonPrimitive)?.contentOrNull?.let { content.displayName = it }
        "compaction_update" -> when (update.string("status")) {
          "in_progress" -> status.text = CysaraBundle.message("agent.compacting")
          "completed" -> { status.text = ""; transcript.note(CysaraBundle.message("agent.compacted")) }
          "failed" -> { status.text = ""; transcript.note(CysaraBundle.message("agent.compact.failed", update.string("error")), "warning") }
          else -> status.text = ""
        }
        "tool_call", "tool_call_update" -> {
          // Diffs record the files a turn changes: the old text once the call
          // completes, the current contents before that.
          update.array("content").filter { it.string("type") == "diff" && it.string("path").isNotEmpty() }.forEach { diff ->
            if (update.string("status") == "completed") changes.record(diff.string("path"), (diff["oldText"] as? JsonPrimitive)?.contentOrNull)
            else changes.recordCurrent(diff.string("path"))
          }
          transcript.toolCall(update)
        }
      }
    }

    /**
     * Runs on the agent's calling thread and blocks it on the modal dialog; null is the answer for
     * no options, a replaced connection or a dismissed dialog. closeOn ties the dialog to the
     * request's cancellation.
     */
    override fun requestPermission(toolCall: JsonObject, options: List<PermissionOption>, cancellation: AcpCancellation): String? {
      if (options.isEmpty() || !current) return null
      // The test hook answers without showing a dialog.
      permissionAnswer?.let { return it(toolCall, options) }
      var chosen: String? = null
      ApplicationManager.getApplication().invokeAndWait {
        // Without a title in the request, the title the transcript recorded for that toolCallId is
        // used.
        val title = toolCall.string("title").ifEmpty { transcript.toolTitle(toolCall.string("toolCallId")) }
        val dialog = PermissionDialog(project, kind, toolCall, title, options)
        dialog.closeOn(cancellation)
        dialog.show()
        chosen = dialog.chosen?.optionId
      }
      return chosen
    }

    // Prefers the open document, so unsaved edits are read.
    override fun readTextFile(path: String, line: Int?, limit: Int?): String {
      // The read action guards the VFS and document lookups; a missing file becomes an
      // AcpException with RESOURCE_NOT_FOUND.
      val text = ReadAction.compute<String?, RuntimeException> {
        LocalFileSystem.getInstance().findFileByPath(path)?.let { FileDocumentManager.getInstance().getDocument(it)?.text } }
        ?: try { Paths.get(path).readText() } catch (_: NoSuchFileException) {
          throw AcpException("File not found: $path", AcpException.RESOURCE_NOT_FOUND)
        }
      if (line == null && limit == null) return text
      val from = ((line ?: 1) - 1).coerceAtLeast(0)
      return text.lines().drop(from).let { if (limit == null) it else it.take(limit) }.joinToString("\n")
    }

    // Writes through an open document when there is one, as one undoable command.
    override fun writeTextFile(path: String, content: String) {
      // Runs the write on the EDT and waits; a failure inside is carried out and rethrown on the
      // calling thread.
      var failure: Exception? = null
      ApplicationManager.getApplication().invokeAndWait {
        try {
          // The current contents are recorded before the write so the turn can be reverted; a
          // replaced connection records nothing.
          if (current) changes.recordCurrent(path)
          WriteCommandAction.runWriteCommandAction(project, CysaraBundle.message("agent.write.command", kind), null, Runnable {
            val target = Paths.get(path)
            // Missing parent directories are created; a null result becomes an IOException naming
            // the directory.
            val directory = VfsUtil.createDirectoryIfMissing(target.parent.toString())
              ?: throw IOException(target.parent.toString())
            // A missing file is created in the VFS first.
            val file = directory.findChild(target.fileName.toString())
              ?: directory.createChildData(this@Handler, target.fileName.toString())
            val documents = FileDocumentManager.getInstance()
            val document = documents.getDocument(file)
            // Without a document the text goes straight to the file; with one, CRLF becomes "\n",
            // the only separator a Document accepts, and the document is saved.
            if (document == null) VfsUtil.saveText(file, content)
            else { document.setText(content.replace("\r\n", "\n")); documents.saveDocument(document) }
          })
        } catch (e: Exception) {
          failure = e
        }
      }
      failure?.let { throw it }
    }

    // Form requests show a dialog; URL requests offer to open the link.
    override fun elicit(request: JsonObject, cancellation: AcpCancellation): JsonObject {
      // Cancel is the starting value and the answer for a replaced connection.
      var response: JsonObject = buildJsonObject { put("action", "cancel") }
      if (!current) return response
      ApplicationManager.getApplication().invokeAndWait {
        // Any mode other than form or url is declined.
        response = when (request.string("mode")) {
          "form" -> {
            val dialog = ElicitationDialog(project, kind, request.string("message"), request.obj("requestedSchema") ?: JsonObject(emptyMap()))
            dialog.closeOn(cancellation)
            when {
              // OK accepts with the form content; a decline is reported apart from a plain close,
              // which cancels.
              dialog.showAndGet() -> buildJsonObject { put("action", "accept"); put("content", dialog.content()) }
              dialog.declined -> buildJsonObject { put("action", "decline") }
              else -> buildJsonObject { put("action", "cancel") }
            }
          }
          "url" -> {
            val link = request.string("url")
            when (Messages.showYesNoCancelDialog(
              project, request.string("message") + "\n\n" + link, CysaraBundle.message("agent.elicit.title", kind),
              CysaraBundle.message("agent.elicit.open"), CysaraBundle.message("agent.elicit.decline"),
              CysaraBundle.message("agent.elicit.cancel"), Messages.getQuestionIcon(),
            )) {
              // Yes opens the link in the browser and accepts.
              Messages.YES -> { BrowserUtil.browse(link); buildJsonObject { put("action", "accept") } }
              Messages.NO -> buildJsonObject { put("action", "decline") }
              else -> buildJsonObject { put("action", "cancel") }
            }
          }
          else -> buildJsonObject { put("action", "decline") }
        }
      }
      return response
    }

    override fun elicitationComplete(elicitationId: String) = ui {
      if (current) transcript.note(CysaraBundle.message("agent.elicit.done"))
    }

    /**
     * The agent process ended: connecting is dropped so the next prompt starts a new agent, and
     * the options and busy state are reset.
     */
    override fun closed(error: String?) = ui {
      if (!current) return@ui
      transcript.note(CysaraBundle.message("agent.exited", kind), "error")
      connecting = null
      showOptions(emptyList())
      busy(false, "")
    }
  }

  /**
   * The test hooks are volatile because tests set them while pooled and agent threads read them.
   */
  companion object {
    // Test hook: the cysara.test.agent property names a file whose non-blank
    // lines are the agent command; null anywhere else.
    @Volatile
    @TestOnly var launcher: ((AgentKind) -> Pair<List<String>, Map<String, String>>)? =
      System.getProperty("cysara.test.agent")?.let { file ->
        { _: AgentKind -> File(file).readLines().filter { it.isNotBlank() } to emptyMap<String, String>() }
      }

    // Test hook that answers permission requests without a dialog.
    @Volatile
    @TestOnly var permissionAnswer: ((JsonObject, List<PermissionOption>) -> String)? = null

    // Picker entry that opens the agent settings.
    internal val MANAGE = Any()
    /**
     * Key under which suggestCommands stores the list on the popup content, so commandKey can
     * reach it.
     */
    private const val LIST_KEY = "cysara.agent.commands"

    // Image extensions and the MIME types sent for them.
    private val IMAGE_TYPES = mapOf(
      "png" to "image/png", "jpg" to "image/jpeg", "jpeg" to "image/jpeg",
      "gif" to "image/gif", "webp" to "image/webp",
    )

    // Token count shortened to k or M.
    private fun tokens(count: Int): String =
      if (count >= 1_000_000) "%.1fM".format(count / 1_000_000.0).replace(".0M", "M")
      else if (count >= 1_000) "${count / 1_000}k"
      else count.toString()
  }
}
