/*
 * Turns project state, job results, VCD-style waveforms and build outputs into serializable
 * summaries. `jobReport` and `waveformReport` are the main entry points. `projectInfo` combines
 * the project definition, board, parsed pin constraints, bitstream state and probe selection. File
 * paths pass through `relative` so they read against the project root, and long text passes
 * through `clip`, which keeps the tail. The object holds no state of its own; it reads files and
 * the tool settings singleton on each call.
 */
package cysara.agent

import java.math.BigInteger
import java.nio.file.Path
import kotlin.io.path.ExperimentalPathApi
import kotlin.io.path.extension
import kotlin.io.path.getLastModifiedTime
import kotlin.io.path.isDirectory
import kotlin.io.path.isRegularFile
import kotlin.io.path.name
import kotlin.io.path.pathString
import kotlin.io.path.readText
import kotlin.io.path.walk
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import cysara.core.DefaultProcessRunner
import cysara.core.OpenFpgaProgrammer
import cysara.core.ProjectContext
import cysara.core.Qsf
import cysara.core.Waveform
import cysara.core.WaveSignal
import cysara.cst.CstStatements
import cysara.run.JobResult
import cysara.settings.CysaraToolSettings

object CysaraAgentTools {
    /**
     * Default character cap applied by clip to job output.
     */
    const val MAX_OUTPUT_CHARS = 10_000

    /**
     * Normalizes to an absolute path before relativizing against the root. If relativize throws,
     * such as for a path on another root, the path's own string is returned instead. A null path
     * gives null.
     */
    fun relative(ctx: ProjectContext, path: Path?): String? = path?.let { p ->
        runCatching { ctx.root.relativize(p.toAbsolutePath().normalize()).pathString }
            .getOrDefault(p.pathString)
    }

    /**
     * Keeps the end of the text, not the start. For example, 12,000 characters with max 10,000
     * become an ellipsis line plus the last 10,000 characters, with the flag true.
     */
    fun clip(text: String, max: Int = MAX_OUTPUT_CHARS): Pair<String, Boolean> =
        if (text.length <= max) text to false else "…\n" + text.takeLast(max) to true

    @Serializable
    data class DiagnosticInfo(
        val severity: String,
        val message: String,
        val file: String? = null,
        val line: Int = 0,
        val column: Int = 0,
        val code: String? = null,
        val hint: String? = null,
    )

    @Serializable
    data class JobReport(
        val job: String,
        val ok: Boolean,
        val exitCode: Int,
        val durationMs: Long,
        val diagnostics: List<DiagnosticInfo>,
        val output: String,
        val outputTruncated: Boolean,
        val waveform: String? = null,
        val signals: List<SignalInfo>? = null,
        val report: String? = null,
    )

    /**
     * The base report is built first, then passed to extras, which lets callers fill waveform,
     * signals or report. outputTruncated is true if clip cut the joined lines or the result was
     * already marked truncated.
     */
    fun jobReport(result: JobResult, extras: (JobReport) -> JobReport = { it }): JobReport {
        val (output, clipped) = clip(result.lines.joinToString("\n"))
        return extras(
            JobReport(
                job = result.job.name.lowercase(),
                ok = result.exitCode == 0,
                exitCode = result.exitCode,
                durationMs = result.durationMs,
                diagnostics = result.diagnostics.map {
                    // The file becomes root-relative; line and column pass through unchanged.
                    DiagnosticInfo(
                        it.severity,
                        it.message,
                        CysaraAgentTools.relative(result.context, it.file),
                        it.line,
                        it.column,
                        it.code,
                        it.hint
                    )
                },
                output = output,
                outputTruncated = clipped || result.truncated
            )
        )
    }

    @Serializable
    data class SignalInfo(
        val name: String, val width: Int, val changes: Int,
    )

    /**
     * changes is only the count of recorded value changes, not the changes themselves.
     */
    fun signals(waveform: Waveform): List<SignalInfo> = waveform.signals.map {
        SignalInfo(
            name = it.name,
            width = it.width,
            changes = it.changes.size
        )
    }

    /**
     * Two passes. The first looks for an exact match on the full name, or on the name with any
     * bracketed range stripped, so "data [7:0]" matches "data". Only if that finds nothing does it
     * fall back to hierarchical suffix matching, so "clk" then matches "top.u1.clk".
     */
    fun find(waveform: Waveform, query: String): List<WaveSignal> {
        fun bare(name: String) = name.substringBefore('[').trim()
        val q = query.trim()
        waveform.signals.filter { bare(it.name) == q || it.name == q }
            .takeIf { it.isNotEmpty() }?.let { return it }
        return waveform.signals.filter { it.name.endsWith(".$q") || bare(it.name).endsWith(".$q") }
    }

    /**
     * Values from single-bit signals, or values containing anything other than 0 and 1 (such as x
     * or z), are shown as recorded. Other binary strings become uppercase hex; for example, "1010"
     * becomes "0xA".
     */
    fun display(signal: WaveSignal, value: String): String =
        if (signal.width == 1 || !value.all { it == '0' || it == '1' }) value
        else "0x" + BigInteger(value, 2).toString(16).uppercase()

    @Serializable
    data class SignalTrace(
        val name: String, val width: Int, val changes: List<String>, val truncated: Boolean,
    )

    @Serializable
    data class WaveformReport(
        val file: String,
        val timescale: String,
        val endTime: Long,
        val signals: List<SignalInfo>? = null,
        val traces: List<SignalTrace>? = null,
        val unknown: List<String> = emptyList(),
    )

    @Serializable
    data class PinInfo(val signal: String, val pin: String)

    @Serializable
    data class ProjectInfo(
        val name: String,
        val projectFile: String,
        val board: String,
        val boardId: String,
        val device: String,
        val clockMhz: Double,
        val top: String,
        val testbenchTop: String,
        val sources: List<String>,
        val testbenchSources: List<String>,
        val includes: List<String>,
        val defines: List<String>,
        val constraints: String,
        val pins: List<PinInfo>,
        val built: String,
        val probe: String,
    )

    fun projectInfo(ctx: ProjectContext): ProjectInfo {
        val d = ctx.definition
        val tools = CysaraToolSettings.getInstance().tools
        // Serial number takes priority over USB bus/device. If neither is set, the text asks the
        // user to pick a probe in the tool window.
        val probe = when {
            tools.probeSerial.isNotBlank() -> "已選定燒錄器（序號 ${tools.probeSerial}）"
            tools.probeBusDevice.isNotBlank() -> "已選定燒錄器（USB ${tools.probeBusDevice}）"
            else -> "尚未選定燒錄器：請使用者在 CYSARA FPGA 視窗選擇"
        }
        return ProjectInfo(
            name = d.name, projectFile = ctx.filePath.fileName.toString(),
            board = ctx.board.name, boardId = ctx.board.id, device = ctx.board.device,
            clockMhz = ctx.board.clockMhz, top = d.top, testbenchTop = d.testbenchTop,
            sources = d.sources, testbenchSources = d.testbenchSources,
            includes = d.includes, defines = d.defines, constraints = d.constraints,
            pins = pins(ctx), built = buildState(ctx), probe = probe,
        )
    }

    /**
     * Reads the constraints file named in the definition and returns an empty list if it is
     * missing. A .qsf extension (case-insensitive) is parsed as Quartus assignments. Anything else
     * is parsed as CST statements, keeping only those that carry a location.
     */
    fun pins(ctx: ProjectContext): List<PinInfo> {
        val file = ctx.resolve(ctx.definition.constraints)
        if (!file.isRegularFile()) return emptyList()
        val text = file.readText()
        return if (file.extension.equals("qsf", ignoreCase = true)) {
            Qsf.pins(text).map { PinInfo(it.signal, it.pin) }
        } else {
            CstStatements.parse(text)
                .filter { it.location != null }
                .map { PinInfo(it.name, it.location!!) }
        }
    }

    /**
     * Any exception from building the programmer or verifying the bitstream is caught, and its
     * message is reported as the build state. A fixed not-built text is used when the message is
     * null.
     */
    fun buildState(ctx: ProjectContext): String = try {
        "已建置，位元流是最新的：${relative(ctx, OpenFpgaProgrammer(
            DefaultProcessRunner(), CysaraToolSettings.getInstance().locator()
        ).verifiedBitstream(ctx))}"
    } catch (e: Exception) { e.message ?: "尚未建置" }

    @Serializable
    data class ProbeReport(val probes: List<String>, val selected: String)

    fun waveformReport(
        file: Path, ctx: ProjectContext?, waveform: Waveform,
        names: List<String>?, from: Long?, to: Long?, maxChanges: Int,
    ): WaveformReport {
        val shown = ctx?.let { relative(it, file) } ?: file.pathString
        /**
         * With no signal names requested, the report only lists signals, with no traces.
         */
        if (names.isNullOrEmpty()) {
            return WaveformReport(shown, waveform.timescale, waveform.endTime, signals = signals(waveform))
        }
        val unknown = mutableListOf<String>()
        /**
         * Queries that match nothing are collected in unknown. distinctBy then drops signals
         * matched by more than one query.
         */
        val found = names.flatMap { query -> find(waveform, query).also { if (it.isEmpty()) unknown += query } }
        val traces = found.distinctBy { it.name }.map { signal ->
            val start = from ?: 0L
            val end = to ?: waveform.endTime
            // The window is inclusive at both ends and defaults to 0 through the waveform's end
            // time.
            val inRange = signal.changes.filter { it.time in start..end }
            // Value in effect at the window start when no change lands exactly there
            val before = if (start > 0L && inRange.firstOrNull()?.time != start) {
                listOf("$start: ${display(signal, signal.valueAt(start))}")
            } else emptyList()
            // Example: from=100 with changes at 50 and 120 yields "100: <value at 100>" and then
            // "120: ...".
            val all = before + inRange.map { "${it.time}: ${display(signal, it.value)}" }
            // The synthetic start entry counts toward maxChanges, and truncated is set only when
            // entries were actually dropped.
            SignalTrace(signal.name, signal.width, all.take(maxChanges), all.size > maxChanges)
        }
        return WaveformReport(shown, waveform.timescale, waveform.endTime, traces = traces, unknown = unknown)
    }

    /** Report and log files found under the build directory. */
    @OptIn(ExperimentalPathApi::class)
    fun reports(ctx: ProjectContext): List<Path> {
        val dir = ctx.buildDirectory
        if (!dir.isDirectory()) return emptyList()
        // Walks recursively and orders the matching files newest first by modification time.
        return dir.walk()
            .filter { it.isRegularFile() && (it.name == "timing.json" || it.name == "last-run.log"
                    || it.extension == "rpt" || it.name.endsWith(".summary")) }
            .sortedByDescending { it.getLastModifiedTime() }
            .toList()
    }

    /**
     * Prefers timing.json, producing one line per clock with the achieved and required MHz. If
     * parsing throws or there is no fmax object, it falls back to the Quartus fit summary clipped
     * to 3,000 characters, or null if that file is absent. An empty fmax object yields an empty
     * string rather than the fallback.
     */
    fun reportSummary(ctx: ProjectContext): String? {
        val timing = ctx.buildDirectory.resolve("timing.json")
        if (timing.isRegularFile()) {
            runCatching {
                val root = Json.parseToJsonElement(timing.readText()).jsonObject["fmax"]
                root?.jsonObject?.entries?.joinToString("\n") { (clock, value) ->
                    val fit = value.jsonObject
                    val achieved = fit["achieved"]?.jsonPrimitive?.content
                    val constraint = fit["constraint"]?.jsonPrimitive?.content
                    "$clock: 達到 $achieved MHz（要求 $constraint MHz）"
                }
            }.getOrNull()?.let { return it }
        }
        // The path is built from the top-level name under the quartus output_files folder.
        val fitSummary = ctx.buildDirectory.resolve("quartus/output_files/${ctx.definition.top}.fit.summary")
        return if (fitSummary.isRegularFile()) clip(fitSummary.readText(), 3_000).first else null
    }
}
