package cysara.run

import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.process.ProcessOutputTypes
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.Task
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VfsUtil

import java.io.OutputStream
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CancellationException
import kotlin.io.path.bufferedWriter

import cysara.CysaraBundle
import cysara.core.Cancellation
import cysara.core.Diagnostic
import cysara.core.MissingToolException
import cysara.core.ProjectContext
import cysara.core.ToolchainSetup
import cysara.core.VerilogErrorHints
import cysara.project.CysaraProjectService
import cysara.settings.CysaraToolSettings
import cysara.settings.ToolchainGuide

/**
 * Runs a CYSARA job in a cancellable background task ([CysaraJobRunner] does the work).
 * Live output streams to the console and is copied to `last-run.log` in the build
 * directory; the build directory is refreshed afterwards and a produced VCD is opened.
 *
 * Only one job runs at a time ([CysaraJobLock]); a second start is refused, not queued.
 * Stopping sets a flag and cancels the task's indicator; [Cancellation] reports both.
 */
internal class CysaraJobProcessHandler(
    private val project: Project,
    private val job: CysaraJob,
    private val projectFile: Path,
    private val bitstream: Path?
) : ProcessHandler() {
    @Volatile
    private var cancelled = false
    /** Bound by the background task once it is actually running. */
    @Volatile
    private var indicator: ProgressIndicator? = null

    override fun startNotify() {
        super.startNotify()

        // One job at a time; the lock is released when the task finishes.
        if (!CysaraJobLock.tryAcquire()) {
            print(CysaraBundle.message("job.busy") + "\n", ProcessOutputTypes.STDERR)
            // Exit code 2 marks a refused start, as opposed to 1, which marks a failed job.
            notifyProcessTerminated(2)
            return
        }
        // Run the job off the EDT, cancellable from the progress UI.
        object : Task.Backgroundable(project, job.title + "…", true) {
            override fun run(progress: ProgressIndicator) {
                // This is bound before the cancelled check below, so a stop that arrives in
                // between still reaches this indicator through destroyProcessImpl.
                this@CysaraJobProcessHandler.indicator = progress
                // A stop that arrived before the indicator was bound.
                if (cancelled) progress.cancel()
                // The lock is released even when execute throws, and before termination is
                // reported, so a follow-up start that is triggered by termination is not refused.
                val code = try {
                    execute(progress)
                } finally {
                    CysaraJobLock.release()
                }
                notifyProcessTerminated(code)
            }
        }.queue()
    }

    private fun print(text: String, type: Key<*>) {
        notifyTextAvailable(text, type)
    }

    /** Runs on the background task. Returns 0 on success, 130 on cancellation, 1 on failure. */
    private fun execute(progress: ProgressIndicator): Int {
        // Both a stop from the run console and a cancel from the progress UI end the job.
        val cancel = Cancellation { cancelled || progress.isCanceled }
        // Re-read the project file from disk on every run.
        val context = try {
            CysaraProjectService.getInstance(project)
                .load(checkNotNull(LocalFileSystem.getInstance().refreshAndFindFileByNioFile(projectFile)) { projectFile.toString() })
        } catch (e: Exception) {
            print((e.message ?: e.toString()) + "\n", ProcessOutputTypes.STDERR)
            return 1
        }

        val log = context.buildDirectory.resolve("last-run.log")
        val writer = try {
            Files.createDirectories(context.buildDirectory)
            log.bufferedWriter()
        } catch (e: Exception) {
            print((e.message ?: e.toString()) + "\n", ProcessOutputTypes.STDERR)
            return 1
        }
        // The writer stays open for the whole job, so every emit after this point, including the
        // completion, cancellation and failure messages, is also written to last-run.log.
        return writer.use {
            // Output may arrive from several threads; serialise it so each line and
            // its hint stay together and in order.
            val streamLock = Any()
            var errors = 0
            val emit: (String) -> Unit = { line ->
                synchronized(streamLock) {
                    // Only lines that parse to a diagnostic with a file count as problems.
                    if (Diagnostic.parse(line, context.root)?.file != null) errors++
                    writer.write(line); writer.newLine(); writer.flush()
                    // Lines starting with "%Error" or "ERROR" go to stderr. Every other line goes
                    // to stdout, whether or not it counted as an error above.
                    print(line + "\n", if (line.startsWith("%Error") || line.startsWith("ERROR")) ProcessOutputTypes.STDERR else ProcessOutputTypes.STDOUT)
                    VerilogErrorHints.explainLine(line, context.root)?.let { hint ->
                        print("    ↳ $hint\n", ProcessOutputTypes.SYSTEM)
                    }
                }
            }
            try {
                run(context, emit, cancel, progress)
                emit(CysaraBundle.message("job.done", job.title))
                0
            } catch (e: CancellationException) {
                emit(CysaraBundle.message("job.cancelled"))
                130
            } catch (e: ProcessCanceledException) {
                emit(CysaraBundle.message("job.cancelled"))
                130
            } catch (e: Exception) {
                emit(CysaraBundle.message("job.failed", job.title, e.message ?: e.toString()))
                // A missing tool anywhere in the cause chain: point the user at the
                // toolchain guide for the tools this project still lacks.
                if (generateSequence<Throwable>(e) { it.cause }.any { cause -> cause is MissingToolException }) {
                    ToolchainGuide.notifyMissing(
                        project,
                        ToolchainSetup.missing(
                            CysaraToolSettings.getInstance().tools,
                            ToolchainSetup.needed(context)
                        )
                    )
                }
                // Source problems were reported: add the ASK_AI hint.
                if (errors > 0) print("$ASK_AI\n", ProcessOutputTypes.SYSTEM)
                1
            } finally {
                // Refresh build/ so the files the job wrote show up in the IDE.
                val buildDir = LocalFileSystem.getInstance().refreshAndFindFileByNioFile(context.buildDirectory)
                // This runs in the finally block, so build/ is refreshed on success, cancellation
                // and failure alike.
                VfsUtil.markDirtyAndRefresh(true, true, true, buildDir)
            }
        }
    }

    private fun run(
        context: ProjectContext,
        emit: (String) -> Unit,
        cancel: Cancellation,
        progress: ProgressIndicator
    ) {
        progress.text = job.title + " · " + context.definition.name
        val result = CysaraJobRunner.execute(project, job, context, emit, cancel, bitstream)
        // The waveform is only opened after the runner returns normally. A cancelled or failed run
        // opens nothing.
        result.vcd?.let(::openWaveform)
    }

    /**
     * Refreshes the just-written VCD so it is seen and opens it in an editor.
     */
    private fun openWaveform(path: Path) {
        val file = LocalFileSystem.getInstance().refreshAndFindFileByNioFile(path) ?: return
        VfsUtil.markDirtyAndRefresh(false, false, false, file)
        // The editor is opened on the EDT. It is skipped if the project has been disposed by then.
        ApplicationManager.getApplication().invokeLater(
            { FileEditorManager.getInstance(project).openFile(file, true) },
            project.disposed
        )
    }

    override fun destroyProcessImpl() {
        cancelled = true
        indicator?.cancel()
        // If startNotify already ran, the background task will terminate the process itself once
        // it sees the cancel, so it is not terminated a second time here.
        if (indicator == null && !isStartNotified) {
            // Stopped before start was notified: terminate right away.
            notifyProcessTerminated(130)
        }
    }

    /**
     * Detaching stops the job too, since there is no external process to leave running.
     */
    override fun detachProcessImpl() = destroyProcessImpl()
    override fun detachIsDefault() = false
    override fun getProcessInput(): OutputStream? = null
}
