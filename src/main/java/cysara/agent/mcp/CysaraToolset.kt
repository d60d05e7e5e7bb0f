/*
 * Exposes an FPGA project's lint, simulation, waveform reading, build, reports, programmer
 * detection, board programming, cleaning and live board control as tools of the IDE's MCP server.
 * Each tool reads the calling project from the coroutine context. Most then resolve its CYSARA
 * context through context() and, for tools that change or drive something, pass licensed(). The
 * work is then delegated to CysaraAgentTools or BoardAgentTools off the caller's thread.
 * Build-style jobs go through run(), which shows cancellable IDE progress. Board tools go through
 * board(), which turns IllegalStateException into tool failures. Programming first needs a yes
 * from the user on the EDT.
 */
package cysara.agent.mcp

import com.intellij.mcpserver.McpToolset
import com.intellij.mcpserver.annotations.McpDescription
import com.intellij.mcpserver.annotations.McpTool
import com.intellij.mcpserver.annotations.McpToolHintValue
import com.intellij.mcpserver.annotations.McpToolHints
import com.intellij.mcpserver.mcpFail
import com.intellij.mcpserver.project
import com.intellij.mcpserver.reportToolActivity
import com.intellij.openapi.application.EDT
import com.intellij.openapi.project.Project
import com.intellij.platform.ide.progress.withBackgroundProgress
import kotlin.io.path.isRegularFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.withContext
import cysara.CysaraBundle
import cysara.agent.BoardAgentTools
import cysara.agent.BoardAgentTools.BoardState
import cysara.agent.CysaraAgentTools
import cysara.agent.CysaraAgentTools.JobReport
import cysara.agent.CysaraAgentTools.ProbeReport
import cysara.agent.CysaraAgentTools.ProjectInfo
import cysara.agent.CysaraAgentTools.WaveformReport
import cysara.core.ProjectContext
import cysara.core.VcdReader
import cysara.license.LicenseGate
import cysara.license.LicenseRequiredException
import cysara.project.CysaraProjectService
import cysara.run.JobResult
import cysara.run.CysaraJob

/**
 * CYSARA's tools exposed to coding agents through the IDE's MCP server, built on `cysara.agent.CysaraAgentTools`
 * and `cysara.agent.BoardAgentTools`.
 *
 * `@McpTool`/`@McpDescription` method parameters become the tool's input schema automatically; `@McpDescription`
 * on each one is what the agent reads about a field, so keep those accurate.
 */
class CysaraToolset : McpToolset {

    override val isExperimental: Boolean get() = false

    /** Always offered by the MCP server. */
    override fun alwaysIncluded(): Boolean = true

    /** The project of the MCP call being served. */
    private suspend fun project(): Project = currentCoroutineContext().project

    /** The project's resolved context, or a tool-visible failure when it isn't an open CYSARA Coder project. */
    private fun context(project: Project): ProjectContext =
        try { CysaraProjectService.getInstance(project).current() }
        catch (e: Exception) { mcpFail(e.message ?: CysaraBundle.message("project.none")) }

    /** Fails the tool call with the license message when the project isn't licensed. */
    private fun licensed(project: Project) {
        try {
            // Only LicenseRequiredException becomes a tool failure here; any other exception from
            // the gate propagates as it is, and a null message yields an empty failure text.
            LicenseGate.require(project)
        } catch (e: LicenseRequiredException) {
            mcpFail(e.message.orEmpty())
        }
    }

    /**
     * Runs a job under a cancellable background progress in the IDE, after checking the project and the license
     * and reporting the activity.
     */
    private suspend fun run(job: CysaraJob): JobResult {
        // The order matters: the project check and the license check come before the activity
        // report and the progress, so a call on an unlicensed or non-CYSARA project fails without
        // any progress appearing in the IDE.
        val project = project()
        // The context is resolved only to fail early when no CYSARA Coder project is open; its
        // value is dropped because the job resolves its own.
        context(project)
        licensed(project)
        reportToolActivity(currentCoroutineContext(), CysaraBundle.message("mcp.activity", job.title))
        // Because the progress is cancellable, cancelling it in the IDE cancels the coroutine
        // running runJob, and with it this tool call.
        return withBackgroundProgress(
            project,
            CysaraBundle.message("mcp.progress", job.title),
            cancellable = true,
        ) { runJob(project, job) }
    }

    @McpTool(name = "cysara_project_info")
    @McpToolHints(readOnlyHint = McpToolHintValue.TRUE, openWorldHint = McpToolHintValue.FALSE)
    @McpDescription(
        """
        |Describes the open CYSARA Coder FPGA project: the board (name, FPGA device, clock), the top module and testbench,
        |source files, the constraints file and its pin assignments, whether the design is built and up to date, and whether
        |a USB programmer is selected. Call this first to understand the project.
    """
    )
    /**
     * Runs without a license check, so it also answers on unlicensed projects; only the
     * projectInfo work is moved to the IO dispatcher, while the context is resolved on the calling
     * dispatcher.
     */
    suspend fun cysara_project_info(): ProjectInfo {
        val ctx = context(project())
        return withContext(Dispatchers.IO) { CysaraAgentTools.projectInfo(ctx) }
    }

    @McpTool(name = "cysara_lint")
    @McpToolHints(readOnlyHint = McpToolHintValue.TRUE, openWorldHint = McpToolHintValue.FALSE)
    @McpDescription(
        """
        |Checks the project's Verilog/SystemVerilog with Verilator, as the IDE's Lint button does (open editors are saved
        |first). Returns errors and warnings with file and line, and the end of the tool output. Run it after every edit.
    """
    )
    /**
     * If the project or license check inside run() fails, mcpFail ends the call before jobReport
     * is reached, so no partial report is returned.
     */
    suspend fun cysara_lint(): JobReport = CysaraAgentTools.jobReport(run(CysaraJob.LINT))

    @McpTool(name = "cysara_simulate")
    @McpToolHints(readOnlyHint = McpToolHintValue.TRUE, openWorldHint = McpToolHintValue.FALSE)
    @McpDescription(
        """
        |Simulates the project's testbench with Verilator, as the IDE's Simulate button does. Returns errors, the testbench's
        |${'$'}display output, and the waveform file with its signal list; read signal values with cysara_waveform.
    """
    )
    suspend fun cysara_simulate(): JobReport {
        val result = run(CysaraJob.SIMULATE)
        return CysaraAgentTools.jobReport(result) { report ->
            // Adds the waveform file and its signals when the run left a readable VCD.
            val vcd = result.vcd?.takeIf { it.isRegularFile() } ?: return@jobReport report
            // runCatching swallows any exception from parsing, so a truncated or malformed VCD
            // leaves the simulate result intact instead of failing the tool.
            val waveform = runCatching { VcdReader.read(vcd) }.getOrNull() ?: return@jobReport report
            // The waveform path is stored relative to the job's own context, so the agent gets a
            // project-relative path it can recognise.
            report.copy(
                waveform = CysaraAgentTools.relative(result.context, vcd),
                signals = CysaraAgentTools.signals(waveform),
            )
        }
    }

    @McpTool(name = "cysara_waveform")
    @McpToolHints(readOnlyHint = McpToolHintValue.TRUE, openWorldHint = McpToolHintValue.FALSE)
    @McpDescription(
        """
        |Reads the last simulation's waveform (build/simulation.vcd). Without signals, lists every signal with its width and
        |number of changes. With signals, returns each one's value changes as "time: value" (buses in hex) between from and
        |to, in the waveform's timescale. A short name such as "led" matches any scope's "led".
    """
    )
    suspend fun cysara_waveform(
        @McpDescription(description = "Signal names to trace; leave empty to list all signals") signals: List<String>? = null,
        @McpDescription(description = "Start time, inclusive; default 0") from: Long? = null,
        @McpDescription(description = "End time, inclusive; default the end of the simulation") to: Long? = null,
        @McpDescription(description = "Most value changes returned per signal") maxChanges: Int = 200,
    ): WaveformReport {
        // This tool always reads the fixed file build/simulation.vcd under the build directory and
        // does not look at any earlier simulate result; it also makes no license check.
        val ctx = context(project())
        val vcd = ctx.buildDirectory.resolve("simulation.vcd")
        // Fails before switching to IO, so a project that was never simulated gets the bundle's
        // "no waveform" message rather than a read error.
        if (!vcd.isRegularFile()) mcpFail(CysaraBundle.message("mcp.waveform.none"))
        // A null signal list becomes empty, which selects the listing mode the tool description
        // gives; null from and to are passed through unchanged for cysaraWaveform to default.
        return withContext(Dispatchers.IO) { cysaraWaveform(vcd, ctx, signals.orEmpty(), from, to, maxChanges) }
    }

    @McpTool(name = "cysara_build")
    @McpToolHints(readOnlyHint = McpToolHintValue.FALSE, destructiveHint = McpToolHintValue.FALSE, openWorldHint = McpToolHintValue.FALSE)
    @McpDescription(
        """
        |Synthesizes, places and routes the project into a bitstream for its board, as the IDE's Build button does. This can
        |take minutes. Returns errors, the end of the output and the build report's summary (achieved clock or fit summary).
    """
    )
    suspend fun cysara_build(): JobReport {
        val result = run(CysaraJob.BUILD)
        return CysaraAgentTools.jobReport(result) { report ->
            // A missing or unreadable build report leaves the summary empty.
            val summary = runCatching { CysaraAgentTools.reportSummary(result.context) }.getOrNull()
            // report is overwritten even when summary is null, so a failed summary shows as an
            // absent field rather than as an error.
            report.copy(report = summary)
        }
    }

    @McpTool(name = "cysara_read_report")
    @McpToolHints(readOnlyHint = McpToolHintValue.TRUE, openWorldHint = McpToolHintValue.FALSE)
    @McpDescription(
        """
        |Lists the reports in the project's build folder (timing.json, Quartus .rpt and .summary files, last-run.log), or
        |returns one of them by the path the list gives. Long reports are cut to their end.
    """
    )
    suspend fun cysara_read_report(
        @McpDescription(description = "Report path from the list; leave empty to list") name: String? = null,
    ): String {
        val ctx = context(project())
        // A null name is passed on as is; the description gives that as the request to list the
        // build folder's reports instead of reading one.
        return withContext(Dispatchers.IO) { cysaraReadReport(ctx, name) }
    }

    @McpTool(name = "cysara_detect_probe")
    @McpToolHints(readOnlyHint = McpToolHintValue.TRUE, openWorldHint = McpToolHintValue.FALSE)
    @McpDescription("Lists the USB FPGA programmers connected to this computer and which one CYSARA Coder will program with.")
    suspend fun cysara_detect_probe(): ProbeReport {
        // The project lookup is made and its value dropped; detection itself takes neither the
        // project nor its context, and no license check is made.
        project()
        return withContext(Dispatchers.IO) { detectProbe() }
    }

    @McpTool(name = "cysara_program")
    @McpToolHints(readOnlyHint = McpToolHintValue.FALSE, destructiveHint = McpToolHintValue.TRUE, openWorldHint = McpToolHintValue.TRUE)
    @McpDescription(
        """
        |Programs the board with the last build: target "sram" loads it until power-off, "flash" stores it permanently. The
        |design must be built and up to date first (cysara_build). CYSARA Coder asks the user every time; if they decline,
        |the call fails and you must not retry without asking them.
    """
    )
    suspend fun cysara_program(
        @McpDescription(description = "\"sram\" or \"flash\"") target: String = "sram",
    ): JobReport {
        val project = project()
        val ctx = context(project)
        licensed(project)
        // Trimming and lowercasing accept inputs such as " Flash " as flash; any other value
        // fails, and the message quotes the target exactly as it was given.
        val flash = when (target.trim().lowercase()) {
            "sram" -> false
            "flash" -> true
            else -> mcpFail(CysaraBundle.message("mcp.program.target", target))
        }
        // Asks the user on the EDT before touching the hardware.
        val agreed = withContext(Dispatchers.EDT) {
            // The answer is awaited before any job starts, so hardware is touched only after the
            // dialog returns true.
            confirmProgram(project, flash, ctx)
        }
        // A declined dialog ends the call as a tool failure, which the description tells the agent
        // not to retry silently.
        if (!agreed) mcpFail(CysaraBundle.message("mcp.program.declined"))
        val job = if (flash) CysaraJob.PROGRAM_FLASH else CysaraJob.PROGRAM_SRAM
        // run() checks the context and the license a second time before starting the programming
        // job, then reports it like any other job.
        return CysaraAgentTools.jobReport(run(job))
    }

    @McpTool(name = "cysara_clean")
    @McpToolHints(readOnlyHint = McpToolHintValue.FALSE, destructiveHint = McpToolHintValue.TRUE, openWorldHint = McpToolHintValue.FALSE)
    @McpDescription("Deletes the project's build outputs (build/ and Quartus' db, incremental_db, output_files folders) so the next build starts fresh.")
    suspend fun cysara_clean(): String {
        // project() is read twice here, once for the context and once for the license check; both
        // reads come from the same coroutine context.
        val ctx = context(project())
        licensed(project())
        return withContext(Dispatchers.IO) { cleanProject(ctx) }
    }

    // ---- the board: the student's surface, driven from the outside too

    /** Runs a board body on the IO dispatcher with the project and its context, after the license check. */
    private suspend fun <T> board(body: (Project, ProjectContext) -> T): T {
        // The context and the license are checked on the calling dispatcher, before the body is
        // moved to an IO thread.
        val project = project()
        val ctx = context(project)
        licensed(project)
        return withContext(Dispatchers.IO) {
            // The body runs blocking on the IO thread; only an IllegalStateException it throws
            // becomes an mcpFail with that message, and any other exception propagates.
            try {
                body(project, ctx)
            } catch (e: IllegalStateException) {
                mcpFail(e.message.orEmpty())
            }
        }
    }

    @McpTool(name = "cysara_board_start")
    @McpToolHints(readOnlyHint = McpToolHintValue.FALSE, destructiveHint = McpToolHintValue.FALSE, openWorldHint = McpToolHintValue.FALSE)
    @McpDescription(
        """
        |Opens the board view of the project's pin file and starts the live simulation there (compiling the top module with
        |Verilator), or joins the one already running. The student watches the same board: every key you press and every
        |LED or 7-segment digit you read is on their screen. Returns the keys, switches, LEDs and 7-segment displays wired
        |to a signal, by the names printed on the board (KEY1, SW3, LED0, SMG), with their current state. Use
        |cysara_board_press / cysara_board_input to operate it and cysara_board_run to let time pass.
    """
    )
    suspend fun cysara_board_start(): BoardState {
        val project = project()
        val ctx = context(project)
        licensed(project)
        // Checks the layout and the pin file before opening the board view.
        val qsf = try {
            // The layout's value is dropped; the call is made only so that a missing or invalid
            // layout fails here, before the board view is opened.
            BoardAgentTools.layout(ctx)
            // The pin file returned here is the value that boardStart receives on the EDT.
            BoardAgentTools.qsf(ctx)
        } catch (e: IllegalStateException) {
            mcpFail(e.message.orEmpty())
        }
        reportToolActivity(currentCoroutineContext(), CysaraBundle.message("mcp.activity", CysaraBundle.message("board.agent.started")))
        // The board view is opened on the EDT before the progress starts, so the student sees the
        // board while the simulation is still being compiled.
        withContext(Dispatchers.EDT) { boardStart(project, qsf) }
        // The start runs under a cancellable background progress.
        return withBackgroundProgress(
            project,
            CysaraBundle.message("mcp.progress", CysaraBundle.message("board.live.building")),
            cancellable = true,
        ) {
            // The board stops waiting once this progress job is no longer active.
            val job = currentCoroutineContext()[Job]
            // The stop callback is true only once the progress job is cancelled or completed. If
            // the context has no Job, job is null, null == false is false, and the callback never
            // asks to stop. board() repeats the project and license checks inside the progress.
            board { p, c -> BoardAgentTools.state(BoardAgentTools.start(p, c) { job?.isActive == false }, c) }
        }
    }

    @McpTool(name = "cysara_board_input")
    @McpToolHints(readOnlyHint = McpToolHintValue.FALSE, destructiveHint = McpToolHintValue.FALSE, openWorldHint = McpToolHintValue.FALSE)
    @McpDescription(
        """
        |Presses (pressed=true) or releases a key, or turns a slide switch on or off, on the live board started with
        |cysara_board_start; the student sees the button go down or the switch move. A key stays pressed until you release
        |it. Active-low wiring is handled for you: pressed means pushed, whatever level the pin reads. Name the component
        |as on the board (KEY1, SW3) or by its signal (key_n, sw[3]). Returns the board state shortly after.
    """
    )
    suspend fun cysara_board_input(
        @McpDescription(description = "Key or switch, e.g. KEY1, SW3 or the signal name") component: String,
        @McpDescription(description = "true: press the key / switch on; false: release / switch off") pressed: Boolean,
    ): BoardState = board { project, ctx ->
        val board = BoardAgentTools.running(project, ctx)
        // Looks up the board that is already running, applies the single press or release, and
        // then reads the state of that same board instance.
        BoardAgentTools.input(board, component, pressed)
        BoardAgentTools.state(board, ctx)
    }

    @McpTool(name = "cysara_board_press")
    @McpToolHints(readOnlyHint = McpToolHintValue.FALSE, destructiveHint = McpToolHintValue.FALSE, openWorldHint = McpToolHintValue.FALSE)
    @McpDescription(
        """
        |Presses a key on the live board, holds it for ms milliseconds of board time, and releases it, as a finger would;
        |the student sees it. Debounced designs need the key held longer than their debounce time (often 20 ms); the
        |default 150 ms suits most. Returns the board state after the release.
    """
    )
    suspend fun cysara_board_press(
        @McpDescription(description = "Key, e.g. KEY1 or the signal name") component: String,
        @McpDescription(description = "How long to hold it, in milliseconds of board time") ms: Long = 150,
    ): BoardState = board { project, ctx ->
        val board = BoardAgentTools.running(project, ctx)
        // press's return value is handed to state as its third argument, the same way run's return
        // value is in cysara_board_run; ms is passed on unchanged, so 150 is used when the agent
        // omits it.
        BoardAgentTools.state(board, ctx, BoardAgentTools.press(board, component, ms))
    }

    @McpTool(name = "cysara_board_run")
    @McpToolHints(readOnlyHint = McpToolHintValue.FALSE, destructiveHint = McpToolHintValue.FALSE, openWorldHint = McpToolHintValue.FALSE)
    @McpDescription(
        """
        |Lets the live board run for ms milliseconds of board time (at most 10000), then returns what the student sees:
        |each LED on or off with its brightness (share of the time lit, so PWM dimming shows), the text on each 7-segment
        |display as one character per digit ("12.34", "?" for a pattern that is not a digit or letter), and the keys and
        |switches. simulatedMs is the board's clock time since the start.
    """
    )
    suspend fun cysara_board_run(
        @McpDescription(description = "Board time to let pass, in milliseconds") ms: Long = 500,
    ): BoardState = board { project, ctx ->
        val board = BoardAgentTools.running(project, ctx)
        // run's return value becomes state's third argument; ms defaults to 500 when omitted and
        // is passed on as it is.
        BoardAgentTools.state(board, ctx, BoardAgentTools.run(board, ms))
    }

    /**
     * Unlike press and run, this tool calls state with only the board and the context, so nothing
     * is advanced before the read.
     */
    @McpTool(name = "cysara_board_state")
    @McpToolHints(readOnlyHint = McpToolHintValue.TRUE, openWorldHint = McpToolHintValue.FALSE)
    @McpDescription("Reads the live board right now (LEDs, 7-segment text, keys, switches), without waiting; see cysara_board_run.")
    suspend fun cysara_board_state(): BoardState = board { project, ctx ->
        BoardAgentTools.state(BoardAgentTools.running(project, ctx), ctx)
    }

    /**
     * Returns whatever text BoardAgentTools.stop produces for the running board, after the same
     * license check as the other board tools.
     */
    @McpTool(name = "cysara_board_stop")
    @McpToolHints(readOnlyHint = McpToolHintValue.FALSE, destructiveHint = McpToolHintValue.FALSE, openWorldHint = McpToolHintValue.FALSE)
    @McpDescription("Stops the live simulation on the board view. Leave it running if the student may still want to play with it.")
    suspend fun cysara_board_stop(): String = board { project, ctx ->
        BoardAgentTools.stop(project, ctx)
    }

    /**
     * The companion is internal, so code elsewhere in the module can read the folder list through
     * CysaraToolset.CLEANED without it joining the public API.
     */
    internal companion object {
        /** The build output folders that cysara_clean deletes. */
        val CLEANED: List<String> = listOf("build", "db", "incremental_db", "output_files")
    }
}
