/*
 * Runs the what's-new check each time a project opens, except in unit tests and headless runs.
 */
package cysara.settings

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.ProjectActivity

/** 專案開啟時的接線 — 實作在 WhatsNew.showIfUpdated。 */
internal class WhatsNewActivity : ProjectActivity {
    override suspend fun execute(project: Project) {
        // 單元測試與無頭環境不彈。
        val app = ApplicationManager.getApplication()
        // Returning here never reaches showIfUpdated, so the session flag in WhatsNew stays unset.
        if (app.isUnitTestMode || app.isHeadlessEnvironment) return
        WhatsNew.showIfUpdated(project)
    }
}
