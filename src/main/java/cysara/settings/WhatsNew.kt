/*
 * Shows the bundled changelog once the plugin version changes, and keeps the last seen version in
 * application-level properties. showIfUpdated compares the stored and installed versions, picks
 * entries, and opens the dialog later on the EDT.
 */
package cysara.settings

import com.intellij.ide.plugins.PluginManagerCore
import com.intellij.ide.util.PropertiesComponent
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.extensions.PluginId
import com.intellij.openapi.project.Project
import java.util.concurrent.atomic.AtomicBoolean
import cysara.CysaraBundle

/**
 * 版本更新提示：外掛版本變動後，專案開啟時彈「本次更新」摘要。
 * 記錄上次看過的版本。
 */
object WhatsNew {

    private const val SEEN_KEY = "cysara.whatsnew.seen"
    /**
     * The flag lives in a singleton, so only the first project opened in a session runs the check.
     */
    private val checked = AtomicBoolean(false)

    /** 目前安裝的外掛版本 — metadata 取不到時 null。 */
    fun version(): String? =
        PluginManagerCore.getPlugin(PluginId.getId("org.cysara.coder.verilog-plugin"))?.version

    /** 隨外掛打包的更新日誌。 */
    fun entries(): List<Changelog.Entry> {
        val text = WhatsNew::class.java.getResource("/cysara/CHANGELOG.md")
            ?.readBytes()?.toString(Charsets.UTF_8)
        // A missing resource yields an empty list, not null.
        return text?.let(Changelog::parse).orEmpty()
    }

    /** 專案開啟時呼叫一次：版本有變且 changelog 認得這個版號才彈。 */
    fun showIfUpdated(project: Project) {
        if (!checked.compareAndSet(false, true)) return
        val current = version() ?: return
        val props = PropertiesComponent.getInstance()
        val seen = props.getValue(SEEN_KEY)
        // The new version is stored before any check below, so a version that is skipped or has no
        // changelog entry is never offered again.
        props.setValue(SEEN_KEY, current)
        if (seen == current) return
        val all = entries()
        if (all.none { it.version == current }) return // 認不得這版（或沒帶 log）不彈
        // 首次安裝只彈當版；升級彈 seen..current 的累積差異，差異為空則不彈。
        val shown = if (seen == null) all.filter { it.version == current }
            else Changelog.between(all, seen, current).takeIf { it.isNotEmpty() }
                ?: return
        // Passing project.disposed drops the dialog if the project closes before the EDT runs it.
        ApplicationManager.getApplication().invokeLater({
            WhatsNewDialog(project, CysaraBundle.message("whatsnew.updated", current), shown).show()
        }, project.disposed)
    }
}
