/*
 * Shows a searchable table that merges the agents registered in AgentSettings with entries fetched
 * from AgentRegistry, and lets the user install, update or remove them. load fetches the registry
 * on a pooled thread. build merges that registry with the settings into Row objects, each with a
 * derived Status. filter narrows rows into shown, restores the selection and then calls
 * showSelected, which refreshes the details and buttons. Install and remove both go through run,
 * which marks the id in busy, runs the work as a background task, rebuilds rows and hands the
 * result back to the UI thread through ui.
 */
package cysara.agent

import com.intellij.ide.BrowserUtil
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.Task
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.util.text.StringUtil
import com.intellij.ui.DocumentAdapter
import com.intellij.ui.SearchTextField
import com.intellij.ui.components.ActionLink
import com.intellij.ui.components.JBLabel
import com.intellij.ui.components.JBScrollPane
import com.intellij.ui.table.JBTable
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.UIUtil
import java.awt.BorderLayout
import java.awt.FlowLayout
import java.util.Collections
import java.util.concurrent.CancellationException
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.ListSelectionModel
import javax.swing.event.DocumentEvent
import javax.swing.table.AbstractTableModel
import cysara.CysaraBundle
import cysara.settings.CysaraToolSettings

/**
 * エージェントの一覧を表示し、インストール・更新・削除を行うパネルです。
 */
class AgentManager {

    /**
     * 表の1行です。[current]は設定に登録済みのエントリ、[latest]はレジストリのエントリで、
     * どちらか一方はnullになりえます。[onDisk]は登録済みエントリがインストール済みかどうかを表します。
     */
    data class Row(
        val id: String,
        val current: AgentKind?,
        val latest: AgentKind?,
        val onDisk: Boolean,
        val status: Status,
    ) {
        /**
         * Prefers the registered entry. The !! holds because build only creates ids that come from
         * the settings or the registry, so at least one of current and latest is set.
         */
        val shown: AgentKind get() = current ?: latest!!
        /**
         * Only the id is compared, so a registered entry that replaces a built-in agent still
         * counts as built-in.
         */
        val builtIn: Boolean get() = AgentKind.BUILT_IN.any { it.id == id }
    }

    enum class Status { NONE, INSTALLED, UPDATE, UNSUPPORTED, UVX, BUSY }

    /**
     * rows is the full merged list, and shown is the filtered subset that the table model reads.
     */
    private var rows: List<Row> = emptyList()
    private var shown: List<Row> = emptyList()
    private var registry: List<AgentKind> = emptyList()
    /**
     * Holds the ids with a running task. It is synchronized because run's background task removes
     * ids while build reads them on another thread.
     */
    private val busy = Collections.synchronizedSet(mutableSetOf<String>())

    /**
     * The model reads shown directly, so every replacement of shown must be followed by
     * fireTableDataChanged.
     */
    private val model = object : AbstractTableModel() {
        private val columns = listOf("name", "installed", "latest", "status")
            .map { CysaraBundle.message("agent.registry.column.$it") }
        override fun getRowCount() = shown.size
        override fun getColumnCount() = columns.size
        override fun getColumnName(col: Int) = columns[col]
        override fun getValueAt(r: Int, c: Int): Any {
            val row = shown[r]
            // The status column maps the enum to a bundle key suffix; for example, UPDATE reads
            // "agent.registry.status.update".
            return when (c) {
                0 -> row.shown.title + if (row.builtIn) " " + CysaraBundle.message("agent.registry.builtin") else ""
                // The installed column shows a version only when the entry is on disk, so a
                // registered but missing agent shows blank.
                1 -> if (row.onDisk) row.current?.version ?: "" else ""
                2 -> row.latest?.version ?: ""
                else -> CysaraBundle.message(
                    "agent.registry.status." + when (row.status) {
                        Status.NONE -> "none"
                        Status.INSTALLED -> "installed"
                        Status.UPDATE -> "update"
                        Status.UNSUPPORTED -> "unsupported"
                        Status.UVX -> "uvx"
                        Status.BUSY -> "busy"
                    },
                )
            }
        }
    }

    private val table = JBTable(model).apply {
        selectionMode = ListSelectionModel.SINGLE_SELECTION
        setShowGrid(false)
        emptyText.text = CysaraBundle.message("agent.registry.loading")
        columnModel.getColumn(0).preferredWidth = JBUI.scale(220)
    }
    private val search = SearchTextField(false).apply {
        textEditor.emptyText.text = CysaraBundle.message("agent.registry.search")
    }
    private val message = JBLabel().apply {
        foreground = UIUtil.getContextHelpForeground()
        setAllowAutoWrapping(true)
    }
    private val details = JBLabel().apply {
        setAllowAutoWrapping(true)
        setCopyable(true)
    }
    private val install = JButton(CysaraBundle.message("agent.registry.install"))
    private val remove = JButton(CysaraBundle.message("agent.registry.remove"))
    private val license = ActionLink(CysaraBundle.message("agent.registry.license")) {
        selected()?.shown?.licenseUrl?.takeIf { it.isNotEmpty() }?.let(BrowserUtil::browse)
    }
    private val website = ActionLink(CysaraBundle.message("agent.registry.website")) {
        selected()?.shown?.website?.takeIf { it.isNotEmpty() }?.let(BrowserUtil::browse)
    }
    private val refresh = ActionLink(CysaraBundle.message("agent.registry.refresh")) { load() }

    val component: JComponent = JPanel(BorderLayout(0, JBUI.scale(4))).apply {
        add(JPanel(BorderLayout(JBUI.scale(8), 0)).apply {
            add(search, BorderLayout.CENTER)
            add(refresh, BorderLayout.EAST)
        }, BorderLayout.NORTH)
        add(JBScrollPane(table).apply { preferredSize = JBUI.size(560, 220) }, BorderLayout.CENTER)
        add(JPanel(BorderLayout(0, JBUI.scale(4))).apply {
            add(details, BorderLayout.NORTH)
            add(JPanel(FlowLayout(FlowLayout.LEFT, JBUI.scale(8), 0)).apply {
                add(install)
                add(remove)
                add(license)
                add(website)
            }, BorderLayout.CENTER)
            add(message, BorderLayout.SOUTH)
        }, BorderLayout.SOUTH)
    }

    /**
     * Listeners are attached before the first load. The first showSelected runs with no selection
     * and hides the install, remove and link controls.
     */
    init {
        table.selectionModel.addListSelectionListener {
            if (!it.valueIsAdjusting) showSelected()
        }
        search.addDocumentListener(object : DocumentAdapter() {
            override fun textChanged(e: DocumentEvent) {
                filter()
            }
        })
        install.addActionListener { selected()?.let(::installRow) }
        remove.addActionListener { selected()?.let(::removeRow) }
        showSelected()
        load()
    }

    /**
     * Converts the view index to a model index. getOrNull returns null instead of throwing when
     * the index is past the end of shown.
     */
    private fun selected(): Row? =
        table.selectedRow.takeIf { it >= 0 }?.let { shown.getOrNull(table.convertRowIndexToModel(it)) }

    /**
     * ModalityState.any lets queued updates run even while a modal dialog is open.
     */
    private fun ui(block: () -> Unit) = ApplicationManager.getApplication().invokeLater(block, ModalityState.any())

    /**
     * If the fetch fails, registry keeps its previous value. Rows are still rebuilt, and the error
     * appears as the offline message.
     */
    fun load() {
        refresh.setEnabled(false)
        message.text = CysaraBundle.message("agent.registry.loading")
        ApplicationManager.getApplication().executeOnPooledThread {
            val error = try {
                registry = AgentRegistry.fetch(CysaraToolSettings.getInstance().tools)
                null
            } catch (e: Exception) {
                e.message ?: e.toString()
            }
            // build runs here on the pooled thread, because it checks installation state through
            // AgentInstaller.
            val built = build()
            ui {
                refresh.setEnabled(true)
                message.text = error?.let { CysaraBundle.message("agent.registry.offline", it) } ?: ""
                rows = built
                filter()
            }
        }
    }

    private fun build(): List<Row> {
        val settings = AgentSettings.getInstance()
        val current = settings.agents
        // 登録済みエージェントを登録順に先頭へ、レジストリのみのエントリをタイトル順にその下へ並べる。
        val ids = (current.map { it.id } + registry.sortedBy { it.title.lowercase() }.map { it.id }).distinct()
        return ids.map { id ->
            val now = current.firstOrNull { it.id == id }
            val latest = registry.firstOrNull { it.id == id }
            // Only registered entries can be on disk; a registry-only row is never onDisk.
            val onDisk = now != null && AgentInstaller.installed(now)
            Row(
                id, now, latest, onDisk,
                when {
                    // BUSY takes priority, so a row whose task is still running stays BUSY after
                    // any rebuild.
                    id in busy -> Status.BUSY
                    // now!! is safe because onDisk implies now != null. An update also needs the
                    // registry entry to have a distribution.
                    onDisk && latest != null && latest.distribution != null &&
                        AgentInstaller.newer(latest.version, now!!.version) -> Status.UPDATE
                    onDisk -> Status.INSTALLED
                    // 未インストールのUVXエントリは専用の状態で示す。
                    (latest ?: now!!).distribution is AgentDistribution.Uvx -> Status.UVX
                    // distributionのないエントリはインストールできない。
                    (now ?: latest!!).distribution == null -> Status.UNSUPPORTED
                    else -> Status.NONE
                })
        }
    }

    private fun filter() {
        // The selected id is captured first because fireTableDataChanged clears the selection.
        val keep = selected()?.id
        // Example: the text " Git " becomes "git". Title and description are lowercased before
        // matching, but the id is matched as it stands.
        val query = search.text.trim().lowercase()
        shown = rows.filter {
            query.isEmpty()
                || it.shown.title.lowercase().contains(query)
                || it.id.contains(query)
                || it.shown.description.lowercase().contains(query)
        }
        model.fireTableDataChanged()
        // Reselects the row with the kept id if it is still shown; otherwise the selection stays
        // empty.
        shown.indexOfFirst { it.id == keep }.takeIf { it >= 0 }?.let {
            table.selectionModel.setSelectionInterval(it, it)
        }
        showSelected()
    }

    private fun showSelected() {
        val row = selected()
        // Every value is escaped before it goes into the HTML. With no selection the label gets a
        // single space.
        details.text = row?.let {
            val a = it.shown
            "<html><b>${esc(a.title)}</b>　${esc(a.description)}<br>" +
                "${esc(it.id)}${a.license.takeIf(String::isNotEmpty)?.let { " · " + esc(it) } ?: ""}</html>"
        } ?: " "
        // A null row gives a null status, which is not in the set, so the button hides.
        install.isVisible = row?.status in setOf(Status.NONE, Status.UPDATE)
        install.text = if (row?.status == Status.UPDATE)
            // latest!! holds because build sets UPDATE only when latest is non-null.
            CysaraBundle.message("agent.registry.update", row.latest!!.version)
        else CysaraBundle.message("agent.registry.install")
        // Removal needs a registered, non-built-in entry that has no task running.
        remove.isVisible = row != null && !row.builtIn && row.current != null && row.status != Status.BUSY
        license.isVisible = !row?.shown?.licenseUrl.isNullOrEmpty()
        website.isVisible = !row?.shown?.website.isNullOrEmpty()
    }

    private fun esc(text: String) = StringUtil.escapeXmlEntities(text)

    private fun installRow(row: Row) {
        // 組み込みエージェントを更新するときは、登録済みのタイトルを維持する。
        val kind = if (row.status == Status.UPDATE)
            // An update uses the registry entry, but a built-in agent keeps its registered title.
            // Otherwise the registered entry is used, falling back to the registry one.
            row.latest!!.let { if (row.builtIn) it.copy(title = row.current!!.title) else it }
        else row.current ?: row.latest!!
        // 未登録のエージェントを新規インストールする前に、使用許諾を確認する。
        if (!row.builtIn && row.current == null && kind.licenseUrl.isNotEmpty() &&
            Messages.showOkCancelDialog(
                component, CysaraBundle.message("agent.registry.license.note", kind.licenseUrl),
                kind.title, CysaraBundle.message("agent.registry.install"), Messages.getCancelButton(), null,
            ) != Messages.OK
        ) return
        run(row.id, CysaraBundle.message("agent.registry.progress.install", kind, kind.version)) { indicator ->
            try {
                // Progress text goes to the indicator's secondary line, and the lambda lets the
                // installer poll for cancellation.
                AgentInstaller.install(kind, { indicator.text2 = it }) { indicator.isCanceled }
                // 組み込みエージェントと同一でなければ、設定に記録する。
                if (kind != AgentKind.BUILT_IN.firstOrNull { it.id == kind.id }) {
                    AgentSettings.getInstance().record(kind)
                }
                null
            } catch (_: CancellationException) {
                // Cancellation ends the task without an error message.
                null
            } catch (e: Exception) {
                // The returned string becomes the message text that run shows after the rebuild.
                CysaraBundle.message("agent.registry.failed", kind, e.message ?: e.toString())
            }
        }
    }

    private fun removeRow(row: Row) {
        // Only a registered entry can be removed; otherwise nothing happens.
        val kind = row.current ?: return
        if (Messages.showOkCancelDialog(
                component,
                CysaraBundle.message("agent.registry.remove.confirm", kind),
                kind.title, CysaraBundle.message("agent.registry.remove"), Messages.getCancelButton(), null,
            ) != Messages.OK
        ) return
        run(row.id, CysaraBundle.message("agent.registry.progress.remove", kind)) {
            // The adapter is removed before the settings entry. If removal throws, forget is
            // skipped and run shows the error.
            AcpAdapters.remove(CysaraToolSettings.getInstance().tools, kind)
            AgentSettings.getInstance().forget(kind.id)
            null
        }
    }

    /** [id]の行を処理中にし、[work]をバックグラウンドタスクで実行します。[work]が返す文字列はエラーとして表示します。 */
    private fun run(id: String, title: String, work: (ProgressIndicator) -> String?) {
        // The row is marked busy before the task starts, so the table shows BUSY at once and
        // showSelected hides install and remove.
        busy += id
        rows = rows.map { if (it.id == id) it.copy(status = Status.BUSY) else it }
        filter()
        // There is no project, and the task can be cancelled; the indicator is passed to work.
        object : Task.Backgroundable(null, title, true) {
            override fun run(indicator: ProgressIndicator) {
                val error = try {
                    work(indicator)
                } catch (e: Exception) {
                    e.message ?: e.toString()
                }
                // The id leaves busy before build, so the rebuilt status reflects the outcome
                // instead of BUSY.
                busy -= id
                val built = build()
                ui {
                    rows = built
                    filter()
                    // A success clears any earlier message, since error is then null.
                    message.text = error ?: ""
                }
            }
        }.queue()
    }
}
