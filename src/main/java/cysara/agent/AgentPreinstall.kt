package cysara.agent

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.ProjectActivity

import java.util.concurrent.atomic.AtomicBoolean

import cysara.CysaraBundle

/**
 * Quietly downloads every missing built-in agent in the background. Once per IDE lifetime: only the
 * first project to open does the work.
 */
@Suppress("UnstableApiUsage")
class AgentPreinstall : ProjectActivity {

    override suspend fun execute(project: Project) {
        val app = ApplicationManager.getApplication()
        // Tests, headless runs and test agents skip the background download.
        if (app.isUnitTestMode || app.isHeadlessEnvironment
            || System.getProperty("cysara.test.agent") != null
        ) return
        // Only the first caller flips the flag; later projects return here for the rest of the IDE
        // lifetime.
        if (!started.compareAndSet(false, true)) return
        val title = CysaraBundle.message("agent.preinstall.progress")
        // Queued as a background task, so project startup does not wait for downloads.
        PreinstallTask(title).queue()
    }

    companion object {
        val log = Logger.getInstance(AgentPreinstall::class.java)
        /**
         * Lives in the companion object, so it holds once per loaded class, not per project.
         */
        val started = AtomicBoolean(false)
    }
}
