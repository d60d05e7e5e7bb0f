/*
 * Builds an EP4CE6 bitstream without Quartus by running yosys and nextpnr through NpFlow. The flow
 * tree comes from one of two places. A directory set in settings or the environment is used as is,
 * after its required files are checked. Otherwise a packaged tree is found by running a
 * `--flow-dir` probe and then prepared from the configured QDZ. `build` is the entry point: it
 * validates the project, writes a QSF, hands NpFlow a NativeTools for process calls, copies the
 * outputs and writes a JSON receipt.
 */
package cysara.core

import java.io.FileNotFoundException
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.nio.file.StandardCopyOption
import java.time.Duration
import java.util.concurrent.CancellationException
import kotlin.io.path.bufferedWriter
import kotlin.io.path.createTempFile
import kotlin.io.path.extension
import kotlin.io.path.invariantSeparatorsPathString
import kotlin.io.path.name
import kotlin.io.path.readText
import kotlin.io.path.writeText

import cysara.CysaraBundle
import cysara.ep4ce6.Ep4ce6Db
import cysara.ep4ce6.NpFlow

/** Open EP4CE6 bitstream flow built on yosys and nextpnr. */
class CycloneOpenFlow(
    private val runner: ProcessRunner,
    private val tools: ToolLocator,
) {
    companion object {
        const val QUARTUS = "quartus"
        const val OPEN = "open"
        val COMPILERS = listOf(QUARTUS, OPEN)
        val DEVICES = listOf("EP4CE6F17C8", "EP4CE6E22C8")
        const val ENVIRONMENT = "CYSARA_EP4CE6_FLOW"
        const val TREE_ENVIRONMENT = "CYSARA_EP4CE6_ROOT"
        /**
         * Paths relative to a configured flow directory; `missingFiles` checks them together with
         * NEXTPNR.
         */
        val REQUIRED = listOf(
            "db/ep4ce6/io_pins.json",
            "db/ep4ce6/asmdb.json",
            "nextpnr/ep4ce6/cells_bb.v",
            "raw/die1/ddb_cycloneive1_routing.ddb.raw",
        )
        /** nextpnr binary inside a configured flow directory. */
        const val NEXTPNR = "third_party/nextpnr/build/nextpnr-himbaechel"
        /** Files the packaged flow tree reported by `--flow-dir` must contain. */
        val PACKAGED = listOf(
            "nextpnr/ep4ce6/cells_bb.v",
            "nextpnr/ep4ce6/altera_ip.v",
            "db/ep4ce6/asmdb_enums.json",
            "db/ep4ce6/dev_element_enum.json",
            "db/ep4ce6/timing/dmf_enums.json",
            "db/ep4ce6/sof_template.sof",
        )

        /**
         * The device match ignores case, so "ep4ce6e22c8" on a board with the Quartus backend is
         * supported.
         */
        fun supports(board: BoardDefinition) =
            board.backend == QuartusInstall.BACKEND && board.device.uppercase() in DEVICES

        /**
         * Each define is checked in order, and the first one holding whitespace, a double quote or
         * a semicolon throws. "WIDTH=8" passes, "A B" fails and an empty list passes.
         */
        fun checkDefines(defines: List<String>) {
            defines.forEach {
                if (it.any { c -> c.isWhitespace() || c == '"' || c == ';' }) {
                    throw InvalidDataException(CysaraBundle.message("core.open.define.invalid", it))
                }
            }
        }
    }

    /**
     * Settings take precedence over the ENVIRONMENT variable. An unset directory, or one lacking
     * any required file, yields null instead of an error.
     */
    fun flowDirectory(): Path? {
        val configured = tools.settings.cycloneFlowDirectory
            .ifBlank { System.getenv(ENVIRONMENT).orEmpty() }
        if (configured.isBlank()) return null
        val root = Paths.get(configured).toAbsolutePath().normalize()
        return root.takeIf { missingFiles(it).isEmpty() }
    }

    /**
     * Locates the packaged flow tree through the `--flow-dir` probe and prepares it
     * from the configured QDZ.
     */
    private fun packagedTree(
        command: String,
        output: (String) -> Unit,
        cancellation: Cancellation,
    ): Path {
        // The QDZ must be set and be a regular file before the probe runs, because `prepare` needs
        // it.
        val qdz = tools.settings.resolvedCycloneQdz
            .takeIf { it.isNotBlank() }
            ?.let { Paths.get(it) }
            ?: throw FileNotFoundException(CysaraBundle.message("core.open.qdz.unset"))
        if (!Files.isRegularFile(qdz)) {
            throw FileNotFoundException(CysaraBundle.message("core.open.qdz.missing", qdz))
        }
        val lines = mutableListOf<String>()
        // The probe runs in the JVM temp directory, and its output lines are collected rather than
        // shown.
        val probe = runner.run(
            ToolCommand(command, listOf("--flow-dir"), Paths.get(System.getProperty("java.io.tmpdir"))),
            lines::add, cancellation)
        // The last non-blank trimmed line is taken as the tree root; output "info\n/opt/flow\n\n"
        // gives "/opt/flow". It is accepted only on exit code 0 with every PACKAGED file present.
        val root = lines.map(String::trim).lastOrNull { it.isNotEmpty() }?.let { Paths.get(it) }
            ?.takeIf { probe.exitCode == 0 && PACKAGED.all { p -> Files.isRegularFile(it.resolve(p)) } }
            ?: throw IOException(CysaraBundle.message("core.open.flow.outdated"))
        return Ep4ce6FlowTree.prepare(root, qdz, output, cancellation)
    }

    /** Temporary directory for yosys scripts. */
    private fun yosysTemp(): Path {
        val cache = Ep4ce6FlowTree.cacheRoot.resolve("tmp")
        // A PUBLIC-based candidate exists only on Windows when PUBLIC is set.
        val public = System.getenv("PUBLIC")?.takeIf { Host.isWindows }?.let { Paths.get(it, "Cysara", "tmp") }
        // First candidate without spaces and outside /tmp; otherwise the cache directory.
        return sequenceOf(Paths.get(System.getProperty("java.io.tmpdir"), "cysara-ep4ce6"), cache, public)
            .filterNotNull()
            .map { it.toAbsolutePath().normalize() }
            .firstOrNull { " " !in it.toString() && !it.startsWith("/tmp") }
            ?: cache
    }

    /**
     * Results keep REQUIRED order with NEXTPNR last. `Files.exists` also accepts directories.
     */
    fun missingFiles(root: Path): List<String> =
        (REQUIRED + NEXTPNR).filterNot { Files.exists(root.resolve(it)) }

    fun build(project: ProjectContext, output: (String) -> Unit, cancellation: Cancellation): BuildArtifact {
        project.validate(); project.validateBuildConstraints()
        if (!supports(project.board)) throw UnsupportedOperationException(CysaraBundle.message("core.open.device.unsupported", DEVICES.joinToString(" / "), project.board.device))
        // This is the same lookup as `flowDirectory`, but here a missing or incomplete directory
        // is reported as an error instead of returning null.
        val configured = tools.settings.cycloneFlowDirectory.ifBlank { System.getenv(ENVIRONMENT).orEmpty() }
        // Without a configured flow directory the packaged flow is used; a configured one is
        // checked for missing files.
        val packaged = if (configured.isBlank()) {
            // `packaged` holds the probe command; exactly one of `packaged` and `flow` ends up
            // non-null.
            Yowasp.find(tools.settings.resolvedYowaspDirectory, Yowasp.FLOW)
                ?: throw FileNotFoundException(CysaraBundle.message("core.open.flow.unset", ENVIRONMENT))
        } else null
        val flow = if (packaged == null) Paths.get(configured).toAbsolutePath().normalize() else null
        flow?.let {
            val missing = missingFiles(it)
            if (missing.isNotEmpty()) throw FileNotFoundException(
                CysaraBundle.message("core.open.flow.incomplete", it, missing.joinToString()))
        }
        val constraints = project.resolve(project.definition.constraints)
        if (!Files.isRegularFile(constraints)) {
            throw FileNotFoundException(CysaraBundle.message("core.constraints.missing", constraints))
        }
        val yosys = tools.require("yosys"); checkDefines(project.definition.defines)
        val receipt = project.buildDirectory.resolve("artifact.json")
        // The old receipt is removed first, so a failed build leaves no receipt describing earlier
        // outputs.
        Files.deleteIfExists(receipt)
        // This snapshot is compared after the run and is stored in the artifact.
        val before = project.fingerprint()
        val top = project.definition.top
        val staging = Files.createDirectories(project.buildDirectory.resolve("open"))
        val work = staging.resolve("work")
        val sources = project.definition.sources.map { project.resolve(it) }
        // Only Verilog and SystemVerilog extensions are accepted, compared in lowercase. "top.vhd"
        // throws before any file is written.
        sources.firstOrNull { it.extension.lowercase() !in setOf("v", "sv", "vh", "svh") }
            ?.let { throw InvalidDataException(CysaraBundle.message("core.open.vhdl.unsupported", it.name)) }
        // Source paths use forward slashes in the generated QSF on every host.
        staging.resolve("$top.qsf").writeText(
            QuartusProjectFiles.qsf(
                project.definition, project.board, constraints.readText(), sources.map { it.invariantSeparatorsPathString }))
        val svf = staging.resolve("$top.svf")
        // Deleting the SVF means the hash at the end can only come from this run's output.
        Files.deleteIfExists(svf)
        // `flow` is null only when `packaged` was set, so the packaged tree is prepared only in
        // that case.
        val tree = flow ?: packagedTree(packaged!!, output, cancellation)
        val nextpnr = flow?.resolve(NEXTPNR)?.toString()
            ?: Yowasp.find(tools.settings.resolvedYowaspDirectory, Yowasp.FLOW_NEXTPNR)
                ?: throw IOException(CysaraBundle.message("core.open.flow.outdated"))
        // The chip database variable is added only for the packaged tree.
        val environment = tools.environmentVariables() + buildMap<String, String> {
            if (flow == null) put("CYSARA_EP4CE6_CHIPDB", tree.resolve(Ep4ce6FlowTree.CHIPDB).toString())
        }
        output(CysaraBundle.message("core.open.banner"))
        val yosysTemp = yosysTemp()
        val np = NpFlow(
            Ep4ce6Db(tree), NativeTools(yosys, nextpnr, environment, output, cancellation, yosysTemp), output, yosysTemp,
        )
        // IOException and CancellationException pass through unchanged. IllegalStateException and
        // IllegalArgumentException are wrapped as IOException, keeping their message and cause;
        // anything else propagates as is.
        try {
            np.run(
                work,
                sources,
                staging.resolve("$top.qsf"),
                top,
                project.board.device,
                project.definition.defines,
                project.definition.includes.map { project.resolve(it) },
                svf = svf,
            )
        } catch (error: IOException) {
            throw error
        } catch (error: CancellationException) {
            throw error
        } catch (error: IllegalStateException) {
            throw IOException(error.message, error)
        } catch (error: IllegalArgumentException) {
            throw IOException(error.message, error)
        }
        // Cancellation during the last flow step is caught here, before the fingerprint check and
        // the copies.
        cancellation.check()
        // Editing sources during the run fails the build rather than recording outputs that may
        // not match them.
        if (before != project.fingerprint()) throw IOException(CysaraBundle.message("core.build.sources.changed"))
        // "out.rbf" is copied to "$top.rbf" and "out.sof" to "$top.sof"; an absent file is
        // skipped.
        for (kind in listOf("out.rbf", "out.sof")) {
            val source = work.resolve(kind)
            if (Files.isRegularFile(source)) Files.copy(source, staging.resolve("$top.${kind.substringAfter('.')}"),
                StandardCopyOption.REPLACE_EXISTING)
        }
        // The receipt stores the pre-build fingerprint, the SVF path relative to the build
        // directory and its SHA-256, and is written before the completion message.
        return BuildArtifact(before, "open/$top.svf", sha256(svf))
            .also { JsonFiles.write(receipt, it) }
            .also {
                output(CysaraBundle.message("core.open.done", top, top))
            }
    }

    /** [NpFlow.Tools] backed by native processes; nextpnr output is written to its log file. */
    private inner class NativeTools(
        val yosys: String,
        val nextpnr: String,
        val environment: Map<String, String>,
        val output: (String) -> Unit,
        val cancellation: Cancellation,
        val temp: Path,
    ) : NpFlow.Tools {
        /**
         * The script goes to a fresh ".ys" file under `temp`, deleted in `finally` even when the
         * run throws. Each output line is both forwarded and collected, and the full text is
         * returned with the exit code.
         */
        override fun yosys(script: String, cwd: Path): Pair<Int, String> {
            val text = StringBuilder()
            val file = createTempFile(Files.createDirectories(temp), "synth", ".ys")
            try {
                file.writeText("$script\n")
                val result = runner.run(
                    ToolCommand(yosys, listOf("-q", "-s", "$file"), cwd, environment),
                    { line -> text.appendLine(line); output(line) }, cancellation)
                return result.exitCode to text.toString()
            } finally {
                Files.deleteIfExists(file)
            }
        }

        /**
         * Output goes only to the log file, not to `output`, and runs with the log's parent as
         * working directory. Per-call `env` entries override `environment` on duplicate keys. A
         * timeout returns null, while other failures propagate after the log writer is closed.
         */
        override fun nextpnr(args: List<String>, env: Map<String, String>, logFile: Path, timeoutSeconds: Long?): Int? =
            logFile.bufferedWriter().use { log ->
                try {
                    runner.run(ToolCommand(nextpnr, args, logFile.parent, environment + env),
                        { line -> log.appendLine(line) }, cancellation,
                        timeoutSeconds?.let { Duration.ofSeconds(it) }).exitCode
                } catch (_: TimeoutException) { null }
            }
    }
}
