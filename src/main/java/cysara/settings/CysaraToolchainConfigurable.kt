/*
 * Builds the toolchain settings page as a Swing form of path fields, status labels and one
 * executable chooser per known tool, and current() turns the typed values into a ToolSettings
 * snapshot. reset() loads the persisted settings into the fields, runs every refresh method and
 * starts detect(); after that, each field's document listener re-runs its refresh so the status
 * icons follow typing. Install buttons pass their work to background(), which runs one task at a
 * time through the installation reference, sends progress lines to log() and re-runs the refreshes
 * on the EDT when it ends. detect() probes candidates for each tool off the EDT and hands the
 * results to showDetected(), which rebuilds the tool's combo and keeps the user's selection.
 * apply() checks the Wine and Quartus paths and will not save while an install runs.
 */
package cysara.settings

import com.intellij.icons.AllIcons
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.fileChooser.FileChooser
import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory
import com.intellij.openapi.options.Configurable
import com.intellij.openapi.options.ConfigurationException
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.Task
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.ComboBox
import com.intellij.openapi.ui.JBPopupMenu
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.ui.TextFieldWithBrowseButton
import com.intellij.ui.AnimatedIcon
import com.intellij.ui.DocumentAdapter
import com.intellij.ui.components.JBCheckBox
import com.intellij.ui.components.JBLabel
import com.intellij.ui.components.JBScrollPane
import com.intellij.ui.components.JBTextArea
import com.intellij.ui.components.JBTextField
import com.intellij.ui.dsl.builder.AlignX
import com.intellij.ui.dsl.builder.Row
import com.intellij.ui.dsl.builder.panel
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.UIUtil
import java.awt.Desktop
import java.awt.Dimension
import java.io.FileNotFoundException
import java.nio.file.Files
import java.nio.file.Path
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicReference
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JMenuItem
import javax.swing.SwingConstants
import javax.swing.UIManager
import javax.swing.event.DocumentEvent
import cysara.CysaraBundle
import cysara.core.Cancellation
import cysara.core.CycloneOpenFlow
import cysara.core.DefaultProcessRunner
import cysara.core.Host
import cysara.core.InstallLog
import cysara.core.JsonFiles
import cysara.core.ManagedOpenFpgaLoader
import cysara.core.ManagedPaths
import cysara.core.ManagedVerilator
import cysara.core.QuartusInstall
import cysara.core.ToolLocator
import cysara.core.ToolPackage
import cysara.core.ToolPackages
import cysara.core.ToolSettings
import cysara.core.ToolchainPart
import cysara.core.ToolchainSetup
import cysara.core.WineRuntime
import cysara.core.Yowasp
import cysara.ep4ce6.Qdz

/**
 * Settings page object. reset() reads the choices and toolStatus maps, which only hold entries
 * after createComponent has built the rows, and createComponent calls reset() itself once the form
 * exists.
 */
class CysaraToolchainConfigurable : Configurable {

    /**
     * Raw user input. A blank value has its own meaning in each field (default directory,
     * environment variable, managed install or unset), and the refresh methods and current()
     * resolve it.
     */
    private val yowasp = TextFieldWithBrowseButton()
    private val suite = TextFieldWithBrowseButton()
    private val wineExecutable = TextFieldWithBrowseButton()
    private val winePrefix = TextFieldWithBrowseButton()
    private val quartusBin = TextFieldWithBrowseButton()
    private val cycloneFlow = TextFieldWithBrowseButton()
    private val cycloneQdz = TextFieldWithBrowseButton()
    /**
     * Status labels. Their icon, text, tooltip and colour are always set through show(), so a
     * label's look comes only from its State.
     */
    private val yowaspStatus = JBLabel()
    private val suiteStatus = JBLabel()
    private val verilatorStatus = JBLabel()
    private val loaderStatus = JBLabel()
    private val rosettaStatus = JBLabel()
    private val wineStatus = JBLabel()
    private val quartusStatus = JBLabel()
    private val cycloneQdzStatus = JBLabel()
    private val cycloneFlowStatus = JBLabel()
    /**
     * Stored on settings.state rather than in ToolSettings, so isModified, apply and reset handle
     * it apart from current().
     */
    private val lintOnTheFly = JBCheckBox(CysaraBundle.message("tools.lint.on.the.fly"))
    /**
     * Tool name to combo, filled in createComponent in ToolLocator.knownTools order. current(),
     * reset and showDetected read it, and the LinkedHashMap keeps that row order when it is
     * iterated.
     */
    private val choices = LinkedHashMap<String, ComboBox<ToolChoice>>()
    /**
     * Per-tool icon label: BUSY while detect() runs, then OK, OPTIONAL or ERROR from showDetected.
     */
    private val toolStatus = LinkedHashMap<String, JBLabel>()
    /**
     * Shared text area that shows the last line passed to log(). It is written only inside log's
     * invokeLater block.
     */
    internal val status = wrappedText()
    /**
     * Indicator of the running install task. A non-null value means a task is active: background()
     * starts nothing new and apply() throws. run() sets it and onFinished clears it.
     */
    internal val installation = AtomicReference<ProgressIndicator?>()
    /**
     * Indicator of the current detection task, kept so that a new detect() call or
     * disposeUIResources can cancel it.
     */
    private val detection = AtomicReference<ProgressIndicator?>()
    /**
     * Row holding the status text and the cancel button. It is null before createComponent and
     * after disposal, which is why callers use ?. on it.
     */
    internal var statusRow: Row? = null
    /**
     * Scroll pane returned by createComponent, used as the parent of the file choosers. It is null
     * when no UI exists.
     */
    private var panel: JComponent? = null
    /**
     * Cancels the install indicator. Each install passes { indicator.isCanceled } into its worker,
     * so the worker notices the cancel at its next check.
     */
    internal val cancel = JButton(CysaraBundle.message("tools.cancel.install")).apply {
        addActionListener { installation.get()?.cancel() }
    }
    /**
     * A getter, so CysaraToolSettings.getInstance() runs on every read and the persisted values
     * are never cached in this object.
     */
    private val settings get() = CysaraToolSettings.getInstance()

    /**
     * Read-only multi-line text that looks like a label. Its minimum width is zero, so the row can
     * shrink it and make long lines wrap.
     */
    private fun wrappedText(value: String = ""): JBTextArea = object : JBTextArea(value) {
        // Lets the layout narrow the area so that long lines wrap.
        override fun getMinimumSize(): Dimension = Dimension(0, super.getMinimumSize().height)
    }.apply {
        isEditable = false
        lineWrap = true
        wrapStyleWord = true
        // Transparent, borderless and in the label font and colour. The ?: keeps the area's own
        // font or colour when the UIManager key is missing.
        isOpaque = false
        border = JBUI.Borders.empty()
        font = UIManager.getFont("Label.font") ?: font
        foreground = UIManager.getColor("Label.foreground") ?: foreground
    }

    /**
     * Single place that maps a State to its icon. An empty text leaves only the icon, as in the
     * tool rows. A blank detail clears the tooltip instead of leaving an old one. The foreground
     * is set on every call, so a label that moves from OPTIONAL back to another state loses the
     * grey help colour.
     */
    private fun show(label: JBLabel, state: State, text: String = "", detail: String? = null) {
        label.icon = when (state) {
            State.OK -> AllIcons.General.InspectionsOK
            State.MISSING -> AllIcons.General.Warning
            State.ERROR -> AllIcons.General.Error
            State.OPTIONAL -> AllIcons.General.Information
            State.BUSY -> AnimatedIcon.Default.INSTANCE
        }
        label.text = text
        label.toolTipText = detail?.takeIf { it.isNotBlank() }
        label.foreground = if (state == State.OPTIONAL) UIUtil.getContextHelpForeground() else UIUtil.getLabelForeground()
    }

    /**
     * Sets the grey hint shown while the field is empty. If the field's text field is not a
     * JBTextField, the cast gives null and nothing happens.
     */
    private fun placeholder(field: TextFieldWithBrowseButton, text: String) {
        (field.textField as? JBTextField)?.emptyText?.text = text
    }

    /**
     * Runs refresh on every insert, remove or change in the field's document. Setting text from
     * code fires it too, so reset() and chooseSuite trigger these refreshes as well.
     */
    private fun onEdit(field: TextFieldWithBrowseButton, refresh: () -> Unit) =
        field.textField.document.addDocumentListener(object : DocumentAdapter() {
            override fun textChanged(e: DocumentEvent) = refresh()
        })

    override fun getDisplayName(): String = CysaraBundle.message("settings.toolchain.name")

    /**
     * Recomputes the YoWASP, Verilator, openFPGALoader and suite labels from what is typed now,
     * not from saved settings, so the icons show the state of unsaved edits.
     */
    internal fun refreshOpenTools() {
        // A blank field means ToolSettings.defaultYowaspDirectory, the same rule installYowasp and
        // refreshCycloneFlow use, so the status points at the directory an install would write to.
        val typedOpen = Path.of(yowasp.text.trim().ifEmpty { ToolSettings.defaultYowaspDirectory.toString() })
        when {
            // The outdated check must come before the plain installed check. An install that lacks
            // the open flow or is not current shows MISSING with the outdated text, which leads
            // the user to the install/update button.
            Yowasp.isInstalled(typedOpen) && (!Yowasp.hasOpenFlow(typedOpen) || !Yowasp.isCurrent(typedOpen)) ->
                show(yowaspStatus, State.MISSING, CysaraBundle.message("welcome.toolchain.outdated"), typedOpen.toString())
            Yowasp.isInstalled(typedOpen) ->
                show(yowaspStatus, State.OK, CysaraBundle.message("tools.status.installed"), typedOpen.toString())
            else ->
                show(yowaspStatus, State.MISSING, CysaraBundle.message("tools.status.not.installed"), typedOpen.toString())
        }
        // Verilator is not tied to any field: ManagedVerilator.find() decides. When it finds
        // nothing, the tooltip shows the default root an install would use.
        val verilator = ManagedVerilator.find()
        when {
            verilator != null && !verilator.isCurrent() ->
                show(verilatorStatus, State.MISSING, CysaraBundle.message("welcome.toolchain.outdated"), verilator.root.toString())
            verilator != null ->
                show(
                    verilatorStatus,
                    State.OK,
                    CysaraBundle.message(
                        "tools.verilator.installed",
                        ManagedVerilator.VERSION,
                        ManagedVerilator.ZIG_VERSION
                    ),
                    verilator.root.toString()
                )
            else -> show(
                verilatorStatus,
                State.MISSING,
                CysaraBundle.message("tools.status.not.installed"),
                ManagedVerilator.defaultRoot.toString()
            )
        }
        // The managed loader root comes from the typed settings without combo overrides, while the
        // programmer lookup also uses overrides. A managed install wins; otherwise any
        // openFPGALoader that ToolLocator finds counts as OK, with its path as the tooltip.
        val typedLoader = ManagedOpenFpgaLoader.root(current(withToolOverrides = false))
        val programmer = ToolLocator(current()).find("openFPGALoader")
        when {
            ManagedOpenFpgaLoader.isInstalled(typedLoader) && !ManagedOpenFpgaLoader.isCurrent(typedLoader) ->
                show(loaderStatus, State.MISSING, CysaraBundle.message("welcome.toolchain.outdated"), typedLoader.toString())
            ManagedOpenFpgaLoader.isInstalled(typedLoader) ->
                show(
                    loaderStatus,
                    State.OK,
                    CysaraBundle.message("tools.loader.installed", ManagedOpenFpgaLoader.VERSION),
                    typedLoader.toString()
                )
            programmer != null -> show(loaderStatus, State.OK, CysaraBundle.message("tools.status.installed"), programmer)
            else -> show(
                loaderStatus,
                State.MISSING,
                CysaraBundle.message("tools.status.not.installed"),
                typedLoader.toString()
            )
        }
        // An empty suite field is optional, not an error. Otherwise verilator must be found under
        // <suite>/bin or <suite>; for "/opt/suite" the list passed is "/opt/suite/bin" then
        // "/opt/suite".
        val typedSuite = suite.text.trim()
        when {
            typedSuite.isEmpty() -> show(suiteStatus, State.OPTIONAL, CysaraBundle.message("tools.status.unset"))
            ToolLocator.search(listOf(Path.of(typedSuite, "bin").toString(), typedSuite), "verilator") != null ->
                show(suiteStatus, State.OK, CysaraBundle.message("tools.status.installed"), typedSuite)
            else -> show(suiteStatus, State.ERROR, CysaraBundle.message("tools.suite.invalid"), typedSuite)
        }
    }

    internal fun refreshCycloneQdz() {
        val typed = cycloneQdz.text.trim()
        // An empty field falls back to the CYSARA_CYCLONE_QDZ environment variable, which the
        // field's placeholder names. A blank result is reported as MISSING, not as an error.
        val effective = typed.ifBlank { System.getenv("CYSARA_CYCLONE_QDZ").orEmpty() }
        when {
            effective.isBlank() -> show(cycloneQdzStatus, State.MISSING, CysaraBundle.message("tools.cyclone.qdz.unset"))

            // A missing path or a directory fails here as ERROR before Qdz.problem is asked about
            // the file's content.
            !Files.isRegularFile(Path.of(effective)) ->
                show(cycloneQdzStatus, State.ERROR, CysaraBundle.message("tools.cyclone.flow.invalid"), effective)

            else -> Qdz.problem(Path.of(effective))?.let {
                // Qdz.problem gives a non-null description when the file is unusable, shown as
                // ERROR with that text. A null result falls through the elvis to OK.
                show(
                    cycloneQdzStatus,
                    State.ERROR,
                    CysaraBundle.message("tools.cyclone.qdz.bad", it),
                    effective
                )
            } ?: show(cycloneQdzStatus, State.OK, CysaraBundle.message("tools.cyclone.qdz.ok"), effective)
        }
    }

    /**
     * Decides the flow status in this order: packaged flow (field and variable blank, and the
     * YoWASP directory has the open flow), then unset (MISSING), then the selected directory
     * checked for missing files.
     */
    internal fun refreshCycloneFlow() {
        val typed = cycloneFlow.text.trim()
        // An empty field falls back to CYSARA_EP4CE6_FLOW, the same way the qdz field uses its own
        // environment variable.
        val selected = typed.ifBlank { System.getenv(CycloneOpenFlow.ENVIRONMENT).orEmpty() }
        // The locator gets the typed settings without combo overrides, the same view
        // refreshOpenTools uses for the managed loader.
        val flow = CycloneOpenFlow(DefaultProcessRunner(), ToolLocator(current(withToolOverrides = false)))
        val packagedOpen = Path.of(yowasp.text.trim().ifEmpty { ToolSettings.defaultYowaspDirectory.toString() })
        // The packaged flow only counts when nothing was chosen through the field or the
        // environment variable. An explicit directory is always checked on its own.
        if (selected.isBlank() && Yowasp.hasOpenFlow(packagedOpen)) {
            show(cycloneFlowStatus, State.OK, CysaraBundle.message("tools.cyclone.flow.packaged"), packagedOpen.toString())
            return
        }
        // The true branch returns from the method, so only the else branch yields a value.
        // runCatching turns any exception from Path.of or missingFiles into null.
        val missing = when (selected.isBlank()) {
            true -> {
                show(cycloneFlowStatus, State.MISSING, CysaraBundle.message("tools.cyclone.flow.unset"))
                return
            }

            else -> runCatching { flow.missingFiles(Path.of(selected)) }.getOrNull()
        }
        // null means the directory could not be checked at all, shown as ERROR with the selected
        // path.
        if (missing == null) {
            show(cycloneFlowStatus, State.ERROR, CysaraBundle.message("tools.cyclone.flow.invalid"), selected)
            return
        }
        // The message gets the count and the tooltip lists one missing file per line. For example,
        // two absent files show the count 2 and a two-line tooltip; an empty list means OK.
        if (missing.isNotEmpty()) show(
            cycloneFlowStatus,
            State.ERROR,
            CysaraBundle.message("tools.cyclone.flow.missing", missing.size),
            missing.joinToString("\n")
        )
        else show(cycloneFlowStatus, State.OK, CysaraBundle.message("tools.cyclone.flow.ok"), selected)
    }

    /**
     * Sets up the fields, choosers, hints and listeners before building the panel, so the reset()
     * call at the end already triggers the per-field refreshes.
     */
    override fun createComponent(): JComponent {
        // A column count gives each path field the same preferred width.
        listOf(yowasp, suite, wineExecutable, winePrefix, quartusBin, cycloneFlow, cycloneQdz)
            .forEach { it.textField.columns = 30 }
        // The qdz chooser only offers single files with the qdz extension.
        cycloneQdz.addBrowseFolderListener(
            null,
            FileChooserDescriptorFactory.createSingleFileDescriptor("qdz").withTitle(CysaraBundle.message("tools.cyclone.qdz"))
        )
        placeholder(cycloneQdz, CysaraBundle.message("tools.cyclone.flow.env", "CYSARA_CYCLONE_QDZ"))
        onEdit(cycloneQdz) { refreshCycloneQdz() }
        cycloneFlow.addBrowseFolderListener(
            null,
            FileChooserDescriptorFactory.createSingleFolderDescriptor().withTitle(CysaraBundle.message("tools.cyclone.flow"))
        )
        placeholder(cycloneFlow, CysaraBundle.message("tools.cyclone.flow.env", CycloneOpenFlow.ENVIRONMENT))
        onEdit(cycloneFlow) { refreshCycloneFlow() }
        yowasp.addBrowseFolderListener(
            null,
            FileChooserDescriptorFactory.createSingleFolderDescriptor().withTitle(CysaraBundle.message("tools.yowasp.dir"))
        )
        placeholder(yowasp, ToolSettings.defaultYowaspDirectory.toString())
        // YoWASP edits also refresh the flow status, because the packaged flow is looked up inside
        // the YoWASP directory.
        onEdit(yowasp) {
            refreshOpenTools()
            refreshCycloneFlow()
        }
        suite.addBrowseFolderListener(
            null,
            FileChooserDescriptorFactory.createSingleFolderDescriptor().withTitle(CysaraBundle.message("tools.suite.dir"))
        )
        onEdit(suite) { refreshOpenTools() }
        wineExecutable.addBrowseFolderListener(
            null,
            FileChooserDescriptorFactory.createSingleFileNoJarsDescriptor()
                .withTitle(CysaraBundle.message("tools.quartus.wine.executable"))
        )
        placeholder(wineExecutable, CysaraBundle.message("tools.quartus.wine.managed"))
        winePrefix.addBrowseFolderListener(
            null,
            FileChooserDescriptorFactory.createSingleFolderDescriptor().withTitle(CysaraBundle.message("tools.quartus.prefix"))
        )
        placeholder(winePrefix, CysaraBundle.message("tools.quartus.prefix.managed"))
        quartusBin.addBrowseFolderListener(
            null,
            FileChooserDescriptorFactory.createSingleFolderDescriptor().withTitle(CysaraBundle.message("tools.quartus.bin"))
        )
        placeholder(
            quartusBin,
            CysaraBundle.message(if (Host.isWindows) "tools.quartus.bin.detect" else "tools.quartus.bin.managed")
        )
        // All three Quartus fields feed refreshQuartus, since each changes what current() passes
        // to WineRuntime and QuartusInstall.
        listOf(wineExecutable, winePrefix, quartusBin).forEach { onEdit(it) { refreshQuartus() } }
        // Hidden until background() starts a task; onFinished hides it again.
        cancel.isVisible = false
        // Used only to open a collapsible group when a custom value for it is already saved.
        val saved = settings.tools
        val form = panel {
            // The status row starts hidden; log() and background() show it.
            statusRow = row {
                cell(status).align(AlignX.FILL).resizableColumn()
                cell(cancel)
            }.visible(false)
            group(CysaraBundle.message("tools.group.open")) {
                row("YoWASP") { cell(yowaspStatus).resizableColumn(); button(CysaraBundle.message("tools.install.update")) { installYowasp() } }
                row("Verilator") {
                    cell(verilatorStatus).resizableColumn()
                    button(CysaraBundle.message("tools.install.update")) { installVerilator() }
                    contextHelp(CysaraBundle.message("tools.verilator.help"))
                }
                row("openFPGALoader") {
                    cell(loaderStatus).resizableColumn()
                    button(CysaraBundle.message("tools.install.update")) { installLoader() }
                    contextHelp(CysaraBundle.message("tools.loader.help"))
                }
                row("OSS CAD Suite") {
                    cell(suiteStatus).resizableColumn()
                    button(CysaraBundle.message("tools.suite.choose")) { chooseSuite() }
                    // Drop-down for installing a tool package from a manifest, offline or by
                    // download.
                    cell(packageMenu())
                }
                collapsibleGroup(CysaraBundle.message("tools.locations")) {
                    row(CysaraBundle.message("tools.yowasp.dir")) { cell(yowasp).align(AlignX.FILL) }
                    row(CysaraBundle.message("tools.suite.dir")) { cell(suite).align(AlignX.FILL) }
                }.expanded = saved.yowaspDirectory.isNotBlank()
            }
            // The whole Quartus group is hidden when QuartusInstall.supported is false, and
            // refreshQuartus then returns at once.
            group(CysaraBundle.message("tools.group.quartus")) {
                // The Rosetta and Wine rows and the Wine fields exist only on non-Windows hosts.
                // The Wine fields are still created and still feed current() on Windows.
                if (!Host.isWindows) {
                    row("Rosetta 2") { cell(rosettaStatus) }
                    row("Wine") { cell(wineStatus) }
                }
                row("Quartus") { cell(quartusStatus) }
                row {
                    button(CysaraBundle.message(if (Host.isWindows) "tools.quartus.install.windows" else "tools.quartus.install")) {
                        installQuartus()
                    }
                    button(CysaraBundle.message("tools.quartus.launch")) { launchQuartus() }
                    link(CysaraBundle.message("tools.quartus.logs")) { openLogs() }
                }
                collapsibleGroup(CysaraBundle.message("tools.custom.paths")) {
                    if (!Host.isWindows) {
                        row(CysaraBundle.message("tools.quartus.wine.executable")) {
                            cell(wineExecutable).align(AlignX.FILL)
                        }
                        row(CysaraBundle.message("tools.quartus.prefix")) {
                            cell(winePrefix).align(AlignX.FILL)
                        }
                    }
                    row(CysaraBundle.message("tools.quartus.bin")) {
                        cell(quartusBin).align(AlignX.FILL)
                    }
                }.expanded =
                    saved.quartusBinDirectory.isNotBlank() ||
                            saved.winePrefix.isNotBlank() ||
                            !saved.overrides["wine"].orEmpty().isBlank()
            }.visible(QuartusInstall.supported)
            group(CysaraBundle.message("tools.group.open.flow")) {
                row(CysaraBundle.message("tools.cyclone.qdz")) {
                    cell(cycloneQdz).align(AlignX.FILL).resizableColumn()
                    contextHelp(CysaraBundle.message("tools.cyclone.qdz.help"))
                }
                // An empty-label row lines the qdz status up under the field.
                row("") { cell(cycloneQdzStatus) }
                row(CysaraBundle.message("tools.cyclone.flow.label")) { cell(cycloneFlowStatus) }
                collapsibleGroup(CysaraBundle.message("tools.development")) {
                    row(CysaraBundle.message("tools.cyclone.flow")) { cell(cycloneFlow).align(AlignX.FILL) }
                }.expanded = saved.cycloneFlowDirectory.isNotBlank()
            }
            group(CysaraBundle.message("tools.group.executables")) {
                row {
                    button(CysaraBundle.message("tools.redetect")) { detect() }
                    contextHelp(CysaraBundle.message("tools.priority"))
                }
                // One row per known tool. The combo is registered in choices here, and reset()
                // adds its items after the form is built.
                ToolLocator.knownTools.forEach { tool ->
                    val combo = ComboBox<ToolChoice>()
                    // The prototype fixes the combo's width from a long sample entry, so the width
                    // stays the same as items are replaced.
                    combo.prototypeDisplayValue =
                        ToolChoice(CysaraBundle.message("tools.custom"), "…/quartus/bin64/quartus_sh.exe", "")
                    choices[tool] = combo
                    // The tooltip shows the selected path. The automatic entry has an empty path,
                    // so it gets no tooltip.
                    combo.addActionListener { combo.toolTipText = (combo.selectedItem as? ToolChoice)?.path?.takeIf { it.isNotEmpty() } }
                    row(tool) {
                        val label = JBLabel()
                        // Starts as BUSY; the detect() call from reset() replaces it once this
                        // tool's result arrives.
                        show(label, State.BUSY, detail = CysaraBundle.message("tools.detecting"))
                        toolStatus[tool] = label
                        cell(label)
                        cell(combo).align(AlignX.FILL).resizableColumn()
                        button(CysaraBundle.message("tools.browse")) {
                            val descriptor = FileChooserDescriptorFactory.createSingleFileNoJarsDescriptor()
                            // A picked executable is added as a custom choice and selected.
                            // showDetected keeps it later, because it keeps any entry whose path
                            // is not among the candidates.
                            val chosen = FileChooser.chooseFile(
                                descriptor.withTitle(CysaraBundle.message("tools.choose.executable", tool)),
                                null,
                                null
                            ) ?: return@button
                            ToolChoice(
                                CysaraBundle.message("tools.custom"),
                                chosen.path,
                                ""
                            ).also {
                                combo.addItem(it)
                                combo.selectedItem = it
                            }
                        }
                    }
                }
            }
            group(CysaraBundle.message("tools.group.editor")) { row { cell(lintOnTheFly) } }
        }
        // Fills the fields and combos and starts detection, so the page opens with live statuses.
        reset()
        // The scroll pane is stored as panel so later file choosers have a parent.
        return JBScrollPane(form).apply { border = JBUI.Borders.empty() }.also { panel = it }
    }

    /**
     * Both menu items go to installPackage: false means the user gives a local archive, true means
     * it is downloaded. The menu opens just below the button.
     */
    private fun packageMenu(): JButton {
        val button = JButton(CysaraBundle.message("tools.package.install"), AllIcons.General.ArrowDown)
        // Text left of the arrow icon.
        button.horizontalTextPosition = SwingConstants.LEFT
        button.addActionListener {
            val menu = JBPopupMenu()
            menu.add(JMenuItem(CysaraBundle.message("tools.package.offline"))).addActionListener { installPackage(false) }
            menu.add(JMenuItem(CysaraBundle.message("tools.package.online"))).addActionListener { installPackage(true) }
            menu.show(button, 0, button.height)
        }
        return button
    }

    /**
     * Setting the suite text fires its listener and so refreshOpenTools. detect() then probes
     * again with the new suite directory in current().
     */
    private fun chooseSuite() {
        val folder = FileChooser.chooseFile(
            FileChooserDescriptorFactory.createSingleFolderDescriptor().withTitle(CysaraBundle.message("tools.suite.dir")),
            panel,
            null,
            null
        ) ?: return
        suite.text = folder.path
        detect()
    }

    /**
     * Copies the saved settings and replaces every field this page edits with its trimmed text;
     * other fields stay as saved. For example, a yosys combo on /x/yosys and a Wine field
     * /usr/bin/wine give overrides {yosys=/x/yosys, wine=/usr/bin/wine} with true, and
     * {wine=/usr/bin/wine} with false.
     */
    private fun current(withToolOverrides: Boolean = true): ToolSettings {
        val persisted = settings.tools
        val folder = suite.text.trim()
        val typedYowasp = yowasp.text.trim()
        val typedPrefix = winePrefix.text.trim()
        val typedQuartusBin = quartusBin.text.trim()
        val typedCycloneFlow = cycloneFlow.text.trim()
        val typedQdz = cycloneQdz.text.trim()
        // Choices with an empty path (the automatic entry) are dropped, so "automatic" means no
        // override for that tool.
        val overrides = if (withToolOverrides) choices
            .mapNotNull { (tool, combo) -> (combo.selectedItem as? ToolChoice)?.path?.let { tool to it }?.takeIf { it.second.isNotEmpty() } }
            .toMap().toMutableMap()
        else mutableMapOf()
        val typedWine = wineExecutable.text.trim()
        // Added after the combos, so the Wine field replaces any "wine" entry that came from a
        // combo.
        if (typedWine.isNotEmpty()) overrides["wine"] = typedWine
        return persisted.copy(
            yowaspDirectory = typedYowasp,
            suiteDirectory = folder,
            overrides = overrides,
            winePrefix = typedPrefix,
            quartusBinDirectory = typedQuartusBin,
            cycloneFlowDirectory = typedCycloneFlow,
            cycloneQdz = typedQdz,
        )
    }

    /**
     * Compares only the fields this page edits, through a current() snapshot, plus the lint flag.
     * Other ToolSettings fields are copied unchanged and cannot differ.
     */
    override fun isModified(): Boolean {
        val saved = settings.tools
        val edited = current()
        return saved.yowaspDirectory != edited.yowaspDirectory || saved.suiteDirectory != edited.suiteDirectory ||
                saved.winePrefix != edited.winePrefix ||
                saved.quartusBinDirectory != edited.quartusBinDirectory ||
                saved.cycloneFlowDirectory != edited.cycloneFlowDirectory ||
                saved.cycloneQdz != edited.cycloneQdz ||
                saved.overrides != edited.overrides ||
                settings.state.lintOnTheFly != lintOnTheFly.isSelected
    }

    /**
     * All checks come before any write, so a thrown ConfigurationException leaves the saved
     * settings unchanged.
     */
    override fun apply() {
        if (installation.get() != null) throw ConfigurationException(CysaraBundle.message("tools.wait.install"))
        val requestedWine = wineExecutable.text.trim()
        // A typed Wine path must resolve through WineRuntime. A blank field skips the check and
        // leaves Wine to WineRuntime without an override.
        if (requestedWine.isNotEmpty() && WineRuntime(current()).executable() == null) {
            throw ConfigurationException(CysaraBundle.message("tools.quartus.wine.invalid", requestedWine))
        }
        val requestedBin = quartusBin.text.trim()
        if (requestedBin.isNotEmpty()) {
            // The Quartus bin must be an absolute, existing directory with no files missing for
            // QuartusInstall. runCatching turns an exception, such as a malformed path, into
            // invalid.
            val valid = runCatching {
                val path = Path.of(requestedBin)
                path.isAbsolute && Files.isDirectory(path) && QuartusInstall.forCurrent(current()).missingFiles().isEmpty()
            }.getOrDefault(false)
            if (!valid) throw ConfigurationException(CysaraBundle.message("tools.quartus.bin.invalid", requestedBin))
        }
        settings.update(current())
        settings.state.lintOnTheFly = lintOnTheFly.isSelected
    }

    /**
     * Text assignments fire the onEdit listeners and the explicit refreshes then run once more.
     * Each combo is rebuilt with the automatic entry first and, if saved, the tool's override as a
     * selected custom entry; detect() then adds candidates and keeps that selection by path.
     */
    override fun reset() {
        val persisted = settings.tools
        yowasp.text = persisted.yowaspDirectory
        suite.text = persisted.suiteDirectory
        wineExecutable.text = persisted.overrides["wine"].orEmpty()
        winePrefix.text = persisted.winePrefix
        quartusBin.text = persisted.quartusBinDirectory
        cycloneFlow.text = persisted.cycloneFlowDirectory
        cycloneQdz.text = persisted.cycloneQdz
        refreshOpenTools()
        refreshQuartus()
        refreshCycloneFlow()
        refreshCycloneQdz()
        lintOnTheFly.isSelected = settings.state.lintOnTheFly
        choices.forEach { (tool, combo) ->
            combo.removeAllItems()
            // Empty path and version make this the automatic entry; toString shows it as the plain
            // auto label until showDetected fills in a summary.
            combo.addItem(ToolChoice("", "", ""))
            persisted.overrides[tool].orEmpty().takeIf { it.isNotBlank() }?.let {
                ToolChoice(CysaraBundle.message("tools.custom"), it, "").also { choice -> combo.addItem(choice); combo.selectedItem = choice }
            }
        }
        detect()
    }

    /**
     * Cancels any running detection, marks every tool BUSY and builds the locator on the calling
     * thread from the typed fields without combo overrides, before the background task starts.
     */
    private fun detect() {
        detection.getAndSet(null)?.cancel()
        toolStatus.values.forEach { show(it, State.BUSY, detail = CysaraBundle.message("tools.detecting")) }
        val locator = ToolLocator(current(withToolOverrides = false))
        object : Task.Backgroundable(null, CysaraBundle.message("tools.detecting"), true) {
            override fun run(indicator: ProgressIndicator) {
                detection.set(indicator)
                val runner = DefaultProcessRunner()
                try {
                    ToolLocator.knownTools.forEach { tool ->
                        indicator.checkCanceled()
                        val found = locator.candidates(tool).map {
                            // Each candidate's version is read with a cancel check, so a cancelled
                            // detection can stop probing.
                            ToolChoice(it.source, it.path, ToolLocator.version(runner, tool, it.path) { indicator.isCanceled })
                        }
                        // Each tool's result goes to the EDT as soon as it is ready, so rows fill
                        // one at a time. ModalityState.any() lets the update run while the
                        // settings dialog is modal.
                        ApplicationManager.getApplication().invokeLater({ showDetected(tool, found) }, ModalityState.any())
                    }
                } catch (_: CancellationException) {
                }
            }

            override fun onFinished() {
                detection.compareAndSet(detection.get(), null)
            }
        }.queue()
    }

    /**
     * Rebuilds the combo as the automatic entry, then candidates, then custom entries not among
     * the candidates, and reselects by path. A selected custom /x/yosys that was not found stays
     * as a custom entry and stays selected; if nothing matches, automatic is chosen.
     */
    private fun showDetected(tool: String, found: List<ToolChoice>) {
        val combo = choices[tool] ?: return
        val currentChoices = (0 until combo.itemCount).map { combo.getItemAt(it) }
        val selectedPath = (combo.selectedItem as? ToolChoice)?.path.orEmpty()
        val custom = currentChoices.filter { it.path.isNotEmpty() && found.none { candidate -> candidate.path == it.path } }
        val auto = found.firstOrNull()
        // The automatic summary uses the first candidate. With source "PATH" and version "5.0" it
        // reads "PATH · 5.0"; with an empty version the trailing " · " is trimmed to "PATH".
        val automatic = ToolChoice(
            "",
            "",
            auto?.let { "${it.source} · ${it.version}".trimEnd(' ', '·') } ?: CysaraBundle.message("tools.not.found")
        )
        combo.removeAllItems()
        (listOf(automatic) + found + custom).forEach(combo::addItem)
        combo.selectedItem = (listOf(automatic) + found + custom).firstOrNull { it.path == selectedPath } ?: automatic
        // Missing make, c++ or uv shows OPTIONAL information instead of ERROR.
        val optional = tool == "make" || tool == "c++" || tool == "uv"
        toolStatus[tool]?.let { label ->
            show(
                label,
                when {
                    found.isNotEmpty() -> State.OK
                    optional -> State.OPTIONAL
                    else -> State.ERROR
                },
                detail = if (found.isEmpty()) CysaraBundle.message(
                    if (optional) "tools.optional.missing" else "tools.not.found"
                ) else CysaraBundle.message("tools.found", found.size)
            )
        }
    }

    /**
     * Can be called from any thread; the update runs on the EDT. The row stays visible while there
     * is text or an install is running.
     */
    internal fun log(line: String) {
        ApplicationManager.getApplication().invokeLater({
            status.text = line
            statusRow?.visible(line.isNotBlank() || installation.get() != null)
        }, ModalityState.any())
    }

    private fun quartusInstall() = QuartusInstall.forCurrent(current())

    /**
     * Windows only checks the Quartus files. A null missing list means missingFiles threw. Empty
     * is OK; a non-null list with a blank field is MISSING with a hint; anything else, such as a
     * typed directory with missing files or a failed check, is ERROR.
     */
    internal fun refreshQuartus() {
        if (!QuartusInstall.supported) return
        val ok = CysaraBundle.message("tools.status.installed")
        val absent = CysaraBundle.message("tools.status.not.installed")
        if (Host.isWindows) {
            val install = quartusInstall()
            val missing = runCatching { install.missingFiles() }.getOrNull()
            when {
                missing != null && missing.isEmpty() ->
                    show(quartusStatus, State.OK, ok, install.binDirectory.toString())
                missing != null && quartusBin.text.isBlank() ->
                    show(
                        quartusStatus,
                        State.MISSING,
                        CysaraBundle.message("tools.quartus.windows.missing")
                    )
                else ->
                    show(
                        quartusStatus,
                        State.ERROR,
                        CysaraBundle.message("tools.quartus.bin.invalid", quartusBin.text.trim())
                    )
            }
            return
        }
        // On other hosts the Rosetta, Wine and Quartus labels are each set from one WineRuntime
        // built from the typed settings.
        val runtime = WineRuntime(current())
        val install = QuartusInstall(runtime)
        val requestedWine = wineExecutable.text.trim()
        val wine = runtime.executable()
        val missing = runCatching { install.missingFiles() }.getOrNull()
        when {
            WineRuntime.rosettaInstalled() -> show(rosettaStatus, State.OK, ok)
            else -> show(rosettaStatus, State.MISSING, absent)
        }
        when {
            // A typed Wine path that does not resolve is ERROR even if another Wine could be
            // found; with no typed path, a found Wine is OK with its path as the tooltip.
            requestedWine.isNotEmpty() && wine == null ->
                show(
                    wineStatus,
                    State.ERROR,
                    CysaraBundle.message("tools.quartus.wine.invalid", requestedWine)
                )
            wine != null -> show(wineStatus, State.OK, ok, wine.toString())
            else ->
                show(wineStatus, State.MISSING, absent)
        }
        when {
            missing != null && missing.isEmpty() ->
                show(quartusStatus, State.OK, ok, install.binDirectory.toString())
            // missing is non-empty here because the empty case matched above, so first() names one
            // absent file as the tooltip.
            missing != null && quartusBin.text.isBlank() ->
                show(quartusStatus, State.MISSING, absent, missing.first())
            else ->
                show(
                    quartusStatus,
                    State.ERROR,
                    CysaraBundle.message("tools.quartus.bin.invalid", quartusBin.text.trim())
                )
        }
    }

    /**
     * Guards run in order: a custom bin means no managed install, non-Windows hosts need Rosetta,
     * the EULA must be accepted, and an installer folder must be chosen. The install object is
     * built from current() before the task starts.
     */
    private fun installQuartus() {
        if (quartusBin.text.isNotBlank()) {
            log(CysaraBundle.message("tools.quartus.bin.install.managed"))
            return
        }
        if (!Host.isWindows && !WineRuntime.rosettaInstalled()) {
            log(WineRuntime.ROSETTA_MESSAGE)
            return
        }
        if (Messages.showOkCancelDialog(
                null as Project?,
                CysaraBundle.message("tools.quartus.eula"),
                CysaraBundle.message("tools.quartus.eula.title"),
                CysaraBundle.message("tools.quartus.eula.accept"),
                Messages.getCancelButton(),
                Messages.getQuestionIcon()
            ) != Messages.OK
        ) return
        val installer = FileChooser.chooseFile(
            FileChooserDescriptorFactory.createSingleFolderDescriptor().withTitle(CysaraBundle.message("tools.quartus.installer.dir")),
            panel,
            null,
            null
        )?.toNioPath() ?: return
        val install = quartusInstall()
        background(
            CysaraBundle.message(if (Host.isWindows) "tools.quartus.install.windows" else "tools.quartus.install")
        ) { indicator ->
            try {
                install.install(
                    installer,
                    { line -> indicator.text2 = line; log(line) },
                    { indicator.isCanceled }
                )
                log(CysaraBundle.message("tools.install.done"))
            } finally {
                // Runs on success, failure or cancel, so the Quartus status always reflects the
                // result.
                ApplicationManager.getApplication().invokeLater({ refreshQuartus() }, ModalityState.any())
            }
        }
    }

    /**
     * Launch errors go to the status area instead of a dialog.
     */
    private fun launchQuartus() {
        try {
            quartusInstall().launchGui()
        } catch (error: Exception) {
            log(error.message ?: error.toString())
        }
    }

    /**
     * The logs folder is created first so there is something to open. runCatching drops failures
     * such as a platform without Desktop support.
     */
    private fun openLogs() {
        val logs = ManagedPaths.logs
        logs.toFile().mkdirs()
        runCatching { Desktop.getDesktop().open(logs.toFile()) }
    }

    /**
     * The target directory is resolved before the task, with the same blank-field default as
     * refreshOpenTools.
     */
    private fun installYowasp() {
        val directory = yowasp.text.trim().ifEmpty { ToolSettings.defaultYowaspDirectory.toString() }
        background(CysaraBundle.message("tools.yowasp.install")) { indicator ->
            val toolSettings = current()
            // If a uv override is set, it must be found, or a FileNotFoundException is thrown,
            // which background() logs. Without an override the plain lookup may give null, and
            // that null is passed on as uv.
            val uv = toolSettings.overrides["uv"].orEmpty().takeIf { it.isNotBlank() }?.let {
                ToolLocator(toolSettings).find("uv")
                    ?: throw FileNotFoundException(CysaraBundle.message("tools.uv.invalid", it))
            } ?: ToolLocator(toolSettings).find("uv")
            try {
                Yowasp.install(
                    DefaultProcessRunner(),
                    Path.of(directory),
                    { line -> indicator.text2 = line; log(line) },
                    { indicator.isCanceled },
                    uv = uv
                )
                log(CysaraBundle.message("tools.install.done"))
            } finally {
                // Refreshes the flow status too, since a new YoWASP install can add the packaged
                // flow, and probes the executables again.
                ApplicationManager.getApplication().invokeLater({
                    refreshOpenTools()
                    refreshCycloneFlow()
                    detect()
                }, ModalityState.any())
            }
        }
    }

    /**
     * The openFPGALoader install goes through ToolchainSetup with the typed settings; afterwards
     * the loader status and the tool list are refreshed.
     */
    private fun installLoader() = background(CysaraBundle.message("tools.loader.install")) { indicator ->
        try {
            ToolchainSetup.install(
                ToolchainPart.OPENFPGALOADER,
                current(),
                DefaultProcessRunner(),
                { line -> indicator.text2 = line; log(line) },
                { indicator.isCanceled },
            )
            log(CysaraBundle.message("tools.install.done"))
        } finally {
            ApplicationManager.getApplication().invokeLater({
                refreshOpenTools()
                detect()
            }, ModalityState.any())
        }
    }

    private fun installVerilator() {
        background(CysaraBundle.message("tools.verilator.install")) { indicator ->
            try {
                // Lines go to the sink that InstallLog.run hands the block, with ::log given to
                // InstallLog.run. The indicator's second line shows each line as well.
                InstallLog.run("verilator", ::log) { sink ->
                    ManagedVerilator.install(
                        ManagedVerilator.defaultRoot,
                        { line ->
                            indicator.text2 = line
                            sink(line)
                        },
                        { indicator.isCanceled }
                    )
                }
                log(CysaraBundle.message("tools.install.done"))
            } finally {
                ApplicationManager.getApplication().invokeLater({
                    refreshOpenTools()
                    detect()
                }, ModalityState.any())
            }
        }
    }

    /**
     * Steps: pick a manifest, parse it, check the version, get an archive (temporary download
     * target or a user-chosen file), pick a destination root, then install in the background.
     * Cancelling any chooser stops without a message.
     */
    private fun installPackage(download: Boolean) {
        val manifest = FileChooser.chooseFile(
            FileChooserDescriptorFactory.createSingleFileDescriptor("json").withTitle(CysaraBundle.message("tools.package.manifest")),
            panel,
            null,
            null
        ) ?: return
        // A manifest that cannot be read or parsed is reported through log() and nothing else
        // happens.
        val pkg = try {
            JsonFiles.read(manifest.toNioPath(), ToolPackage.serializer())
        } catch (error: Exception) {
            log(error.message ?: error.toString())
            return
        }
        // The version becomes part of a directory name, so only letters, digits, dot, underscore
        // and hyphen are allowed, and "." and ".." are refused. "1.2_rc" passes; "../x" and ".."
        // do not.
        if (!pkg.version.matches(Regex("^[a-zA-Z0-9._-]+$")) || pkg.version == "." || pkg.version == "..") {
            log(CysaraBundle.message("tools.package.bad.version"))
            return
        }
        // A download goes to a randomly named temporary file. Its extension is .zip when the URL
        // ends in .zip, ignoring case, and .tgz otherwise.
        val archive = if (download) Path.of(
            System.getProperty("java.io.tmpdir"),
            "cysara-package-" + UUID.randomUUID() + if (pkg.url.endsWith(".zip", true)) ".zip" else ".tgz"
        ) else FileChooser.chooseFile(
            FileChooserDescriptorFactory.singleFile().withExtensionFilter(CysaraBundle.message("tools.package.archive"), "zip", "tgz", "gz").withTitle(CysaraBundle.message("tools.package.archive")),
            panel,
            null,
            null
        )?.toNioPath() ?: return
        val root = FileChooser.chooseFile(
            FileChooserDescriptorFactory.createSingleFolderDescriptor().withTitle(CysaraBundle.message("tools.package.destination")),
            panel,
            null,
            null
        )?.toNioPath() ?: return
        background(CysaraBundle.message("tools.package.installing")) { indicator ->
            try {
                val cancellation = Cancellation { indicator.isCanceled }
                val installed = InstallLog.run("oss-cad-suite", ::log) { sink ->
                    sink("${pkg.version} ${pkg.platform} ${if (download) pkg.url else archive} → $root")
                    if (download) ToolPackages.download(pkg, archive, sink, cancellation)
                    // Each package version installs into its own cysara-tools-<version> folder
                    // under the chosen root.
                    val target = root.resolve("cysara-tools-${pkg.version}")
                    ToolPackages.install(pkg, archive, target, sink, cancellation)
                }
                // The value InstallLog.run returns is written to the suite field, which fires
                // refreshOpenTools, and detect() probes again.
                ApplicationManager.getApplication().invokeLater({ suite.text = installed.toString(); detect() }, ModalityState.any())
                log(CysaraBundle.message("tools.install.done"))
            } finally {
                // Only a downloaded temporary archive is deleted, even after a failure; a
                // user-chosen archive is left in place.
                if (download) Files.deleteIfExists(archive)
            }
        }
    }

    /**
     * One install at a time: a second call while one runs returns silently. Cancellation ends
     * quietly, and other exceptions become a status line. onFinished clears the gate, hides cancel
     * and keeps the row only if a message remains.
     */
    private fun background(title: String, body: (ProgressIndicator) -> Unit) {
        if (installation.get() != null) return
        cancel.isVisible = true
        statusRow?.visible(true)
        object : Task.Backgroundable(null, title, true) {
            override fun run(indicator: ProgressIndicator) {
                installation.set(indicator)
                try {
                    body(indicator)
                } catch (_: CancellationException) {
                } catch (error: Exception) {
                    log(error.message ?: error.toString())
                }
            }

            override fun onFinished() {
                installation.set(null)
                cancel.isVisible = false
                statusRow?.visible(status.text.isNotBlank())
            }
        }.queue()
    }

    /**
     * Cancels detection and any install and drops the UI references. Tasks that are still running
     * can still call log(), which reaches statusRow only through ?..
     */
    override fun disposeUIResources() {
        detection.getAndSet(null)?.cancel()
        installation.get()?.cancel()
        panel = null
        statusRow = null
    }

    /**
     * How a status label looks; show() maps each value to an icon and colour.
     */
    private enum class State { OK, MISSING, ERROR, OPTIONAL, BUSY }

    /**
     * One combo entry. An empty path marks the automatic entry, whose version field holds the
     * detection summary. As a data class it compares by value, so selecting by an equal instance
     * works.
     */
    private data class ToolChoice(val source: String, val path: String, val version: String) {
        override fun toString(): String {
            // The automatic entry reads as the auto label, plus "  →  summary" once detection has
            // run.
            if (path.isEmpty()) return CysaraBundle.message("tools.auto") + if (version.isNotEmpty()) "  →  $version" else ""
            // For example, source "PATH", version "5.0" and path /usr/bin/verilator read "PATH ·
            // 5.0  —  /usr/bin/verilator".
            return "$source${if (version.isNotEmpty()) " · $version" else ""}  —  $path"
        }
    }
}
