// Stand-in for the IntelliJ Platform: opens and closes projects. Opening makes the Project, shows its window
// (when the launcher runs a UI) and starts the startup activities plugin.xml registers.
package com.intellij.openapi.project.ex

import com.intellij.ide.impl.OpenProjectTask
import com.intellij.idea.PluginXml
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.ProjectActivity
import com.intellij.openapi.util.Disposer
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.SwingUtilities
import kotlinx.coroutines.Job
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch

class ProjectManagerEx private constructor() {
    private val projects = CopyOnWriteArrayList<Project>()

    /** Set by the launcher: shows a project's window. Without it (tests) projects open without a window. */
    @Volatile
    var frames: ProjectFrames? = null

    interface ProjectFrames {
        fun open(project: Project)
        fun close(project: Project)
    }

    val openProjects: Array<Project> get() = projects.toTypedArray()

    /** Opens the project folder [path]; returns the open project of that folder if there is one already. */
    fun openProject(path: Path, options: OpenProjectTask): Project? {
        val folder = path.toAbsolutePath().normalize()
        if (!Files.isDirectory(folder)) {
            LOG.warn("cannot open $folder: not a folder")
            return null
        }
        projects.firstOrNull { it.projectDir == folder }?.let { return it }
        val project = Project(folder)
        Disposer.register(ApplicationManager.getApplication(), project)
        projects += project
        frames?.let { ui -> onEdt { ui.open(project) } }
        options.projectToClose?.let { closeProject(it) }
        options.beforeOpen?.invoke(project)
        startupJob(project)
        return project
    }

    suspend fun openProjectAsync(path: Path, options: OpenProjectTask): Project? = openProject(path, options)

    fun closeProject(project: Project): Boolean {
        if (!projects.remove(project)) return false
        frames?.let { ui -> onEdt { ui.close(project) } }
        Disposer.dispose(project)
        return true
    }

    /** The running startup activities of [project], each in its own coroutine on a background thread. */
    fun startupActivities(project: Project): Job = startupJob(project)

    private fun startupJob(project: Project): Job = project.hostComponent("startupActivities") {
        val activities = PluginXml.extensions<Any>("com.intellij.postStartupActivity", project) +
            PluginXml.extensions<Any>("com.intellij.startupActivity", project)
        // Only ProjectActivity entries run here; the platform also runs entries that implement the
        // older StartupActivity.
        val jobs = activities.filterIsInstance<ProjectActivity>().map { activity ->
            project.coroutineScope.launch {
                try {
                    activity.execute(project)
                } catch (e: kotlinx.coroutines.CancellationException) {
                    throw e
                } catch (e: Throwable) {
                    LOG.error("startup activity ${activity.javaClass.name} failed", e)
                }
            }
        }
        project.coroutineScope.launch { jobs.joinAll() }
    }

    private fun onEdt(action: () -> Unit) {
        if (SwingUtilities.isEventDispatchThread()) action() else SwingUtilities.invokeAndWait(action)
    }

    companion object {
        private val LOG = Logger.getInstance(ProjectManagerEx::class.java)
        private val instance = ProjectManagerEx()

        @JvmStatic
        fun getInstanceEx(): ProjectManagerEx = instance
    }
}
