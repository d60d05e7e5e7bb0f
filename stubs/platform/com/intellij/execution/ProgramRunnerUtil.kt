// Stand-in for the IntelliJ Platform: runs a run configuration with an executor: checks it, gets its state,
// starts it, shows its console in a tab of the Run tool window (with a Stop button) and starts its process.
package com.intellij.execution

import com.intellij.execution.configurations.RuntimeConfigurationException
import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.process.ProcessListener
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.execution.runners.ProgramRunner
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.ui.content.ContentFactory
import java.awt.BorderLayout
import java.awt.FlowLayout
import javax.swing.JButton
import javax.swing.JPanel
import javax.swing.SwingUtilities

object ProgramRunnerUtil {
    private object DefaultRunner : ProgramRunner<Any> {
        override val runnerId: String = "defaultRunRunner"
    }

    @JvmStatic
    fun executeConfiguration(configuration: RunnerAndConfigurationSettings, executor: Executor) {
        val profile = configuration.configuration
        val project = profile.project
        val title = "Cannot run '${configuration.name}'"
        try {
            profile.checkConfiguration()
            // Every run goes through this one fixed runner and starts at once, whereas the
            // platform picks a registered runner able to run the profile with the executor and
            // runs the configuration's before-launch tasks first.
            val environment = ExecutionEnvironment(executor, DefaultRunner, project)
            val state = profile.getState(executor, environment) ?: return
            val result = state.execute(executor, DefaultRunner) ?: return
            showInRunWindow(project, configuration.name, result)
            result.processHandler.startNotify()
        } catch (e: RuntimeConfigurationException) {
            Messages.showErrorDialog(project, e.message ?: e.toString(), title)
        } catch (e: ExecutionException) {
            Messages.showErrorDialog(project, e.message ?: e.toString(), title)
        }
    }

    private const val RUN_WINDOW = "Run"
    private const val HANDLER = "run.processHandler"

    /** A new tab named [name]; a finished run's tab of that name makes room for it. */
    private fun showInRunWindow(project: Project, name: String, result: ExecutionResult) {
        val window = ToolWindowManager.getInstance(project).registerHostToolWindow(RUN_WINDOW, "bottom")
        val contents = window.contentManager
        contents.contents
            .filter { it.displayName == name && (it.component.getClientProperty(HANDLER) as? ProcessHandler)?.isProcessTerminated != false }
            .forEach { contents.removeContent(it, true) }
        val handler = result.processHandler
        val stop = JButton("Stop").apply { addActionListener { handler.destroyProcess() } }
        handler.addProcessListener(object : ProcessListener {
            override fun processTerminated(exitCode: Int) = SwingUtilities.invokeLater { stop.isEnabled = false }
        })
        val panel = JPanel(BorderLayout()).apply {
            add(JPanel(FlowLayout(FlowLayout.LEFT, 4, 2)).apply { add(stop) }, BorderLayout.NORTH)
            add(result.executionConsole.component, BorderLayout.CENTER)
            putClientProperty(HANDLER, handler)
        }
        contents.addContent(ContentFactory.getInstance().createContent(panel, name, false))
        window.show()
    }
}
