/*
 * Opens the changelog dialog on demand and leaves the stored seen version untouched.
 */
package cysara.settings

import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAware
import cysara.CysaraBundle

/** 「本次更新內容」— 可手動叫出。 */
class WhatsNewAction : AnAction(), DumbAware {

    /**
     * Update checks run on a background thread.
     */
    override fun getActionUpdateThread() = ActionUpdateThread.BGT

    override fun actionPerformed(e: AnActionEvent) {
        val all = WhatsNew.entries()
        val current = WhatsNew.version()
        // 依目前版本篩選；篩不出條目時退而列完整 log，至少不給空白視窗。
        val shown = (current?.let { Changelog.between(all, null, it) })
            .orEmpty().ifEmpty { all }
        WhatsNewDialog(e.project, CysaraBundle.message("whatsnew.title"), shown).show()
    }
}
