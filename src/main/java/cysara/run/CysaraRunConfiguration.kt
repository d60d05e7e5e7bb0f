package cysara.run

import com.intellij.execution.DefaultExecutionResult
import com.intellij.execution.ExecutionException
import com.intellij.execution.Executor
import com.intellij.execution.configurations.ConfigurationFactory
import com.intellij.execution.configurations.RunConfiguration
import com.intellij.execution.configurations.RunConfigurationBase
import com.intellij.execution.configurations.RunProfileState
import com.intellij.execution.configurations.RuntimeConfigurationError
import com.intellij.execution.filters.TextConsoleBuilderFactory
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.options.SettingsEditor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import cysara.CysaraBundle
import cysara.board.VirtualBoard
import cysara.project.CysaraProjectService
import java.nio.file.Path

/**
 * A run configuration for a project job, or for the bare `PROGRAM_FILE` job.
 *
 * The typed [job] accessor is non-persistent (derived from the factory or the stored option), so consumers can call it unconditionally regardless
 * of configuration kind.
 */
class CysaraRunConfiguration(project: Project, factory: ConfigurationFactory, name: String) :
    RunConfigurationBase<CysaraRunOptions>(project, factory, name) {

    /**
     * The base class stores the options this type's persisted fields use, so this cast holds for
     * every instance.
     */
    public override fun getOptions() = super.getOptions() as CysaraRunOptions

    /** The job this configuration runs; for a bare `PROGRAM_FILE` or `INSTALL_USB_DRIVER` it is the option, otherwise the owning factory's job. */
    val job: CysaraJob
        get() = CysaraJob.entries.firstOrNull { it.borrowsFactory && it.name == options.job } ?: (factory as CysaraConfigurationFactory).job

    /** The project file to load: the configured override, else the selected project, best-effort without reporting an error. */
    private fun projectFile(): Path? = options.projectFile?.takeIf(String::isNotBlank)?.let(Path::of)
        ?: CysaraProjectService.getInstance(project).projectFile()?.toNioPath()

    override fun checkConfiguration() {
        // A blank override falls back to the selected project, so this fails only when neither
        // gives a path.
        if (projectFile() == null) throw RuntimeConfigurationError(CysaraBundle.message("project.none"))
    }

    override fun getConfigurationEditor(): SettingsEditor<out RunConfiguration> = CysaraRunConfigurationEditor(project)

    /**
     * Confirmation and saving happen before the state exists, so a cancelled run never saves
     * documents or starts a process.
     */
    override fun getState(executor: Executor, environment: ExecutionEnvironment): RunProfileState? {
        // The same check as checkConfiguration, repeated because a run can start without
        // validation or after the selected project changed.
        val projectFile = projectFile() ?: throw ExecutionException(CysaraBundle.message("project.none"))
        val service = CysaraProjectService.getInstance(project)
        val context =
            service.load(LocalFileSystem.getInstance().refreshAndFindFileByNioFile(projectFile) ?: throw ExecutionException(projectFile.toString()))

        // Flashing and programming from a file need an explicit confirm; skipped for the virtual board.
        if ((job == CysaraJob.PROGRAM_FLASH || job == CysaraJob.PROGRAM_FILE) && !VirtualBoard.isVirtual(context)) {
            // invokeAndWait runs the dialog on the UI thread and blocks until it closes; the flag
            // carries the answer back to this thread.
            var confirmed = false
            ApplicationManager.getApplication().invokeAndWait {
                confirmed = if (job == CysaraJob.PROGRAM_FLASH) CysaraConfirm.flash(project, context.board.name)
                else CysaraConfirm.external(project)
            }
            // Returning null cancels the launch without raising an error.
            if (!confirmed) return null
        }

        // Save all open documents before the job runs.
        ApplicationManager.getApplication().invokeAndWait { service.saveAll() }

        // The returned state captures projectFile and context from this call, so the job runs
        // against the file and project checked above.
        return RunProfileState { _, _ ->
            val console = TextConsoleBuilderFactory.getInstance().createBuilder(project)
                .apply { addFilter(CysaraConsoleFilter(project, context.root)) }
                .console
            // The bitstream path is read when the job starts; blank means none is passed.
            val bitFile = options.bitstream?.takeIf(String::isNotBlank)?.let(Path::of)
            CysaraJobProcessHandler(project, job, projectFile, bitFile).also { console.attachToProcess(it) }.let { DefaultExecutionResult(console, it) }
        }
    }
}
