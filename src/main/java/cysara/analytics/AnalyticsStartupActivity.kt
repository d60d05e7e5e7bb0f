package cysara.analytics

import com.intellij.openapi.application.readAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.ProjectActivity
import java.util.concurrent.atomic.AtomicBoolean
import cysara.board.VirtualBoard
import cysara.core.ProjectContext
import cysara.diagnostic.AutoErrorReporter
import cysara.project.CysaraProjectService

/**
 * Gates analytics on the consent flow and wires up error reporting.
 */
internal class AnalyticsStartupActivity : ProjectActivity {
    override suspend fun execute(project: Project) {
        // Nothing else starts until the user has answered — including error reporting.
        Analytics.requireConsent()
        // Installed on every project open; the reporter is expected to tolerate repeated calls.
        AutoErrorReporter.install()

        // The flag lives in the companion object, so it is shared by all projects for the life of
        // the IDE process.
        if (started.compareAndSet(false, true)) {
            // Only the first project opened in this IDE session reports the app start.
            Analytics.loadSaved()
            Analytics.capture("app_started")
        }

        // A failed lookup is treated as a non-CYSARA project rather than aborting startup; board
        // and virtual are then null.
        val context = runCatching { readAction { CysaraProjectService.getInstance(project).current() } }.getOrNull()
        Analytics.capture(
            "project_opened",
            mapOf(
                "cysara_project" to (context != null),
                "board" to context?.board?.id,
                "virtual" to context?.let(VirtualBoard::isVirtual),
            ),
        )
    }

    private companion object {
        val started = AtomicBoolean()
    }
}
