// Stand-in for the IntelliJ Platform: the launcher. It does the host's part and no more: reads plugin.xml,
// opens the project folder given as the first argument (through a projectOpenProcessor that accepts it, if
// any), runs the startup activities, and shows one window per project with the plug-in's actions in the menu,
// its tool windows, a status bar with its widgets, and an editor area. `--action <id>` (repeatable) performs
// that action once the project window is open; `--click <text>` (repeatable) then clicks that button (HostScript).
// Without a folder a window offers Open Folder and New Project.
//
//   java -cp <classes and dependencies> com.intellij.idea.Main <folder> [--action <id>]...
package com.intellij.idea

import com.intellij.ide.AppLifecycleListener
import com.intellij.ide.impl.OpenProjectTask
import com.intellij.notification.Notification
import com.intellij.notification.NotificationsHost
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.ex.ActionUtil
import com.intellij.openapi.application.Application
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ex.ProjectManagerEx
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.projectImport.ProjectOpenProcessor
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import javax.swing.SwingUtilities
import kotlin.system.exitProcess
import kotlinx.coroutines.runBlocking

object Main {
    private val LOG = Logger.getInstance("#host")

    private val frames = LinkedHashMap<Project?, ProjectFrame>()

    @JvmStatic
    fun main(args: Array<String>) {
        val folder = args.firstOrNull { !it.startsWith("--") }?.takeIf { args.indexOf(it) == 0 }
        val actions = args.toList().windowed(2).filter { it[0] == "--action" }.map { it[1] }
        val clicks = args.toList().windowed(2).filter { it[0] == "--click" }.map { it[1] }

        val app = Application()
        ApplicationManager.setApplication(app)
        Thread.setDefaultUncaughtExceptionHandler { thread, e -> LOG.error("uncaught exception in ${thread.name}", e) }
        val descriptor = PluginXml.descriptor
        if (descriptor == null) LOG.warn("no META-INF/plugin.xml on the class path: starting without a plug-in")
        else LOG.info("plug-in ${descriptor.id} ${descriptor.version}")

        installHost()

        if (folder == null) {
            SwingUtilities.invokeAndWait { frames[null] = ProjectFrame(null).also { it.show() } }
            frameCreated(args)
            HostScript.click(clicks)
            return
        }
        val path = Paths.get(folder).toAbsolutePath().normalize()
        if (!Files.isDirectory(path)) {
            System.err.println("not a folder: $path")
            exitProcess(2)
        }
        val project = openFolder(path, null)
        if (project == null) {
            System.err.println("could not open $path")
            exitProcess(1)
        }
        frameCreated(args)
        if (actions.isNotEmpty()) SwingUtilities.invokeLater { actions.forEach { performById(project, it) } }
        HostScript.click(clicks)
    }

    private fun frameCreated(args: Array<String>) {
        ApplicationManager.getApplication().messageBus.syncPublisher(AppLifecycleListener.TOPIC)
            .appFrameCreated(args.toMutableList())
    }

    /** Opens [path] as a project: through the first projectOpenProcessor that accepts it, else directly. */
    fun openFolder(path: Path, projectToClose: Project?): Project? {
        val dir = LocalFileSystem.getInstance().findFileByNioFile(path) ?: return null
        val processor = PluginXml.extensions<ProjectOpenProcessor>("com.intellij.projectOpenProcessor")
            .firstOrNull { runCatching { it.canOpenProject(dir) }.getOrDefault(false) }
        return if (processor != null) {
            runBlocking { processor.openProjectAsync(dir, projectToClose, false) }
        } else {
            ProjectManagerEx.getInstanceEx().openProject(path, OpenProjectTask { this.projectToClose = projectToClose })
        }
    }

    /** Performs the registered action [id] in the window of [project]. */
    fun performById(project: Project?, id: String) {
        val action = ActionManager.getInstance().getAction(id)
        if (action == null) {
            LOG.warn("--action $id: no such action; registered: ${ActionManager.getInstance().getActionIds().joinToString()}")
            return
        }
        LOG.info("performing $id")
        val context = frames[project]?.dataContext ?: com.intellij.openapi.actionSystem.impl.SimpleDataContext.getProjectContext(project)
        ActionUtil.performAction(action, AnActionEvent(context, action.templatePresentation.clone(), "CommandLine"))
    }

    private fun installHost() {
        ProjectManagerEx.getInstanceEx().frames = object : ProjectManagerEx.ProjectFrames {
            override fun open(project: Project) {
                frames.remove(null)?.dispose()
                frames[project] = ProjectFrame(project).also { it.show() }
            }

            override fun close(project: Project) {
                frames.remove(project)?.dispose()
                // Unlike the platform, which shows its welcome screen after Close Project on the
                // last project, this ends the program once no project window is left.
                if (frames.isEmpty()) exit()
            }
        }
        HostUi.sink = object : HostUi.Sink {
            override fun status(project: Project?, text: String) = SwingUtilities.invokeLater {
                framesOf(project).forEach { it.statusBar.showStatus(text) }
            }

            override fun progress(project: Project?, title: String, indicator: ProgressIndicator, cancellable: Boolean): () -> Unit {
                val removers = mutableListOf<() -> Unit>()
                SwingUtilities.invokeLater {
                    framesOf(project).firstOrNull()?.let { removers += it.statusBar.showProgress(title, indicator, cancellable) }
                }
                return { SwingUtilities.invokeLater { removers.forEach { it() } } }
            }
        }
        NotificationsHost.sink = object : NotificationsHost.Sink {
            override fun show(project: Project?, notification: Notification) = SwingUtilities.invokeLater {
                framesOf(project).forEach { it.showNotification(notification) }
            }

            override fun expired(notification: Notification) = SwingUtilities.invokeLater {
                frames.values.forEach { it.expireNotification(notification) }
            }
        }
    }

    private fun framesOf(project: Project?): List<ProjectFrame> =
        (project?.let { listOfNotNull(frames[it]) } ?: emptyList()).ifEmpty { frames.values.toList() }

    /** Closes every project and ends the program. */
    fun exit() {
        val app = ApplicationManager.getApplication()
        runCatching { app.messageBus.syncPublisher(AppLifecycleListener.TOPIC).appWillBeClosed(false) }
        FileDocumentManager.getInstance().saveAllDocuments()
        ProjectManagerEx.getInstanceEx().openProjects.forEach { ProjectManagerEx.getInstanceEx().closeProject(it) }
        Disposer.dispose(app)
        exitProcess(0)
    }
}
