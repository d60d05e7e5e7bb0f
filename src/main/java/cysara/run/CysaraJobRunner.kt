package cysara.run

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VfsUtil
import java.io.BufferedWriter
import java.io.OutputStreamWriter
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CancellationException
import cysara.CysaraBundle
import cysara.analytics.Analytics
import cysara.board.VirtualBoard
import cysara.core.Cancellation
import cysara.core.CycloneOpenFlow
import cysara.core.DefaultProcessRunner
import cysara.core.Diagnostic
import cysara.core.GowinBackend
import cysara.core.Host
import cysara.core.LinuxUsbRules
import cysara.core.OpenFpgaProgrammer
import cysara.core.ProcessRunner
import cysara.core.ProjectContext
import cysara.core.QuartusInstall
import cysara.core.ToolLocator
import cysara.core.VerilatorService
import cysara.core.WinUsbDriver
import cysara.course.LessonProgress
import cysara.license.LicenseGate
import cysara.project.CysaraProjectService
import cysara.settings.CysaraToolSettings

/**
 * Runs a [CysaraJob] against a resolved [ProjectContext], streaming output line-by-line, and cooperatively
 * checking cancellation between steps.
 *
 * From [execute], errors and cancellation surface as exceptions rather than a bespoke result type, so a
 * caller never has to unwrap one.
 */
object CysaraJobRunner {

    /**
     * Execute [job] for [context], streaming to [output], and check [cancellation] between steps (see
     * [Cancellation]). The caller's entitlement is checked first through [LicenseGate].
     *
     * Headless — it streams everything through [output] and never opens a `ConsoleView`.
     */
    fun execute(
        project: Project,
        job: CysaraJob,
        context: ProjectContext,
        output: (String) -> Unit,
        cancellation: Cancellation,
        bitstream: Path? = null,
    ): JobOutcome {
        // The entitlement check comes before the timer starts, so a rejected call is never
        // recorded by Analytics.
        LicenseGate.require(project)
        val started = System.nanoTime()
        val outcome = try {
            run(project, job, context, output, cancellation, bitstream)
        } catch (t: Throwable) {
            // The failure, including a cancellation, is recorded with its throwable and then
            // rethrown unchanged, so callers still see the original exception.
            Analytics.job(job, context, started, t)
            throw t
        }
        // Analytics is called exactly once per run: here on success, or in the catch on failure.
        Analytics.job(job, context, started, null)
        // A job reaching here finished its cooperative steps (cancellation throws). Credit the learner's
        // course progress, once, at the end.
        LessonProgress.jobSucceeded(project, job)
        return outcome
    }

    /** The dispatch behind [execute]; it decides whether to emulate or drive real hardware. */
    private fun run(
        project: Project,
        job: CysaraJob,
        context: ProjectContext,
        output: (String) -> Unit,
        cancellation: Cancellation,
        bitstream: Path?,
    ): JobOutcome {
        val locator = CysaraToolSettings.getInstance().locator()
        val runner = DefaultProcessRunner()

        // Virtual-board branch: lint and simulate are backend-independent, so they run the real toolchain
        // (Verilator) exactly as for a real board. The hardware-only jobs are emulated instead.
        val isVirtual = VirtualBoard.isVirtual(context)
        // On a virtual board only LINT and SIMULATE reach the real toolchain below; every other
        // job returns an empty outcome from the emulation.
        if (isVirtual && job != CysaraJob.LINT && job != CysaraJob.SIMULATE) {
            runVirtual(project, job, context, output, cancellation, runner, locator)
            return JobOutcome()
        }

        when (job) {
            CysaraJob.LINT ->
                // Lint's diagnostics stream through the console output; its return value is discarded here.
                VerilatorService(runner, locator).run(context, simulation = false, output, cancellation)
            CysaraJob.SIMULATE -> {
                // A simulation run hands back its waveform, so the caller can open it.
                val vcd = VerilatorService(runner, locator).run(context, simulation = true, output, cancellation)
                return JobOutcome(vcd)
            }
            // The toolchain split — a "quartus-wine" board runs either the open Cyclone flow or Quartus,
            // and every other board runs the Gowin backend.
            CysaraJob.BUILD ->
                when {
                    // The open Cyclone flow is tried first because the plain "quartus-wine" branch
                    // below would otherwise match the same boards.
                    context.board.backend == QuartusInstall.BACKEND && context.definition.cycloneCompiler == CycloneOpenFlow.OPEN ->
                        CycloneOpenFlow(runner, locator).build(context, output, cancellation)
                    context.board.backend == QuartusInstall.BACKEND ->
                        QuartusInstall.forCurrent(CysaraToolSettings.getInstance().tools, runner)
                            .compile(context, output, cancellation)
                    else -> GowinBackend(runner, locator).build(context, output, cancellation)
                }
            CysaraJob.DETECT ->
                OpenFpgaProgrammer(runner, locator).detect(context, output, cancellation)
            CysaraJob.PROGRAM_SRAM ->
                OpenFpgaProgrammer(runner, locator).program(context, flash = false, output, cancellation)
            CysaraJob.PROGRAM_FLASH ->
                OpenFpgaProgrammer(runner, locator).program(context, flash = true, output, cancellation)
            CysaraJob.PROGRAM_FILE ->
                // open-fpga-loader programs an arbitrary file, so the explicit bitstream is used as-is.
                OpenFpgaProgrammer(runner, locator)
                    .programFile(context, bitstream ?: error("no bitstream"), flash = false, output, cancellation)
            CysaraJob.INSTALL_USB_DRIVER ->
                if (Host.isWindows) {
                    // Install WinUSB for this board's hardware ID.
                    WinUsbDriver(runner).install(output, cancellation, WinUsbDriver.hardwareIdFor(context.board))
                } else {
                    LinuxUsbRules.install(runner, output, cancellation)
                }
        }
        // Every job except SIMULATE yields an empty outcome with no waveform.
        return JobOutcome()
    }

    /** Emulate a hardware-only [job] for a virtual board — see [cysara.board.VirtualBoard]. */
    private fun runVirtual(
        project: Project,
        job: CysaraJob,
        context: ProjectContext,
        output: (String) -> Unit,
        cancellation: Cancellation,
        runner: ProcessRunner,
        locator: ToolLocator,
    ) {
        when (job) {
            // A virtual "build" is a lint — it proves the design compiles — but there is no bitstream.
            CysaraJob.BUILD -> {
                // The lint runs first, so a design that fails it throws before the success message
                // is printed.
                VerilatorService(runner, locator).run(context, simulation = false, output, cancellation)
                output(CysaraBundle.message("virtual.build"))
            }
            CysaraJob.DETECT -> output(CysaraBundle.message("virtual.detect"))
            // "Program" a virtual board = lint, then load its hardware model.
            CysaraJob.PROGRAM_SRAM, CysaraJob.PROGRAM_FLASH -> {
                VerilatorService(runner, locator).run(context, simulation = false, output, cancellation)
                // The hardware model is loaded only after the lint has passed.
                VirtualBoard.run(project, context)
                output(CysaraBundle.message("virtual.program"))
            }
            else -> throw UnsupportedOperationException(CysaraBundle.message("virtual.unsupported", job.title))
        }
    }

    private const val MAX_DIAGNOSTICS = 100

    /**
     * Run [job] collecting everything into a [JobResult]. Output is written to `last-run.log` in the
     * context's build directory as it happens and returned as a bounded tail; warning/error lines are parsed
     * into diagnostics as they stream. Never throws for a job failure or cancellation ([JobResult.exitCode]
     * is non-zero instead). Blocking — call from a background thread.
     *
     * @param maxLines cap on the returned tail (the log file is never truncated).
     * @throws JobBusyException if another run is in flight.
     */
    fun runCollected(
        project: Project,
        job: CysaraJob,
        cancellation: Cancellation = Cancellation.NONE,
        maxLines: Int = 200,
    ): JobResult = runCollected(project, job, cancellation, maxLines) {
        CysaraProjectService.getInstance(project).current()
    }

    /** As the public overload, with the project context resolved by [load]. */
    internal fun runCollected(
        project: Project,
        job: CysaraJob,
        cancellation: Cancellation,
        maxLines: Int,
        load: () -> ProjectContext,
    ): JobResult {
        LicenseGate.require(project)
        // The lock is taken before the try, so a busy lock throws without reaching the finally;
        // only a run that acquired the lock releases it.
        if (!CysaraJobLock.tryAcquire()) throw JobBusyException()
        val started = System.nanoTime()
        try {
            val application = ApplicationManager.getApplication()
            // The build must read what the user sees, so open documents are saved first. invokeAndWait, not
            // invokeLater: execute reads the saved files on THIS thread, so the write must land before it
            // starts.
            application.invokeAndWait { CysaraProjectService.getInstance(project).saveAll() }
            // The context is loaded only after the save, so it reflects the files just written.
            val resolved = load()
            val tail = ArrayDeque<String>()
            var truncated = false
            val diagnostics = ArrayList<Diagnostic>()
            Files.createDirectories(resolved.buildDirectory)
            var outcome = JobOutcome()
            val logFile = resolved.buildDirectory.resolve("last-run.log")
            val code = BufferedWriter(
                OutputStreamWriter(Files.newOutputStream(logFile), Charsets.UTF_8), 8192,
            ).use { log ->
                // Output may arrive from more than one thread, so the log and the collections are updated
                // under one lock.
                val lock = Any()
                val onLine: (String) -> Unit = { line ->
                    synchronized(lock) {
                        // Flushing per line keeps the log current during a long job, at the cost
                        // of one write per line.
                        log.write(line); log.newLine(); log.flush()
                        // Every output line is checked for a diagnostic; the list is capped.
                        Diagnostic.parse(line, resolved.root)?.let { parsed ->
                            if (diagnostics.size < MAX_DIAGNOSTICS) diagnostics.add(parsed)
                        }
                        tail.addLast(line)
                        // With maxLines 200, the 201st line evicts the first, so the tail keeps
                        // the newest 200 lines and truncated records that some were dropped.
                        if (tail.size > maxLines) { tail.removeFirst(); truncated = true }
                    }
                }
                try {
                    // execute is called without a bitstream, so PROGRAM_FILE fails here with "no
                    // bitstream" and returns exit code 1.
                    outcome = execute(project, job, resolved, onLine, cancellation)
                    onLine(CysaraBundle.message("job.done", job.title))
                    0
                } catch (e: CancellationException) {
                    onLine(CysaraBundle.message("job.cancelled"))
                    // 130 is reported for cancellation, distinct from 1 for a failure, so callers
                    // can tell the two apart.
                    130
                } catch (e: ProcessCanceledException) {
                    // The platform's cancellation surfaces as ProcessCanceledException; it gets the same exit code.
                    onLine(CysaraBundle.message("job.cancelled"))
                    130
                } catch (e: Exception) {
                    onLine(CysaraBundle.message("job.failed", job.title, e.message ?: e.toString()))
                    1
                }
            }
            // Refresh so the VFS sees the fresh log rather than its cached pre-run snapshot.
            val vFile = LocalFileSystem.getInstance()
                .refreshAndFindFileByNioFile(resolved.buildDirectory)
            // Recursive refresh of the build directory, so files written by the job other than the
            // log are picked up too.
            if (vFile != null) VfsUtil.markDirtyAndRefresh(true, true, true, vFile)
            return JobResult(
                job, code, tail.toList(), truncated, diagnostics,
                outcome.vcd,
                (System.nanoTime() - started) / 1_000_000,
                resolved,
            )
        } finally {
            CysaraJobLock.release()
        }
    }
}
