/*
 * Turns a project into a Gowin bitstream by staging its sources in a workspace, writing a yosys
 * script, and then running synthesis, place-and-route and packing in that order. Each stage reads
 * the previous stage's files by name from the workspace root. The fingerprint taken before the
 * stages is compared after them, so editing the sources mid-build fails the build. Outputs are
 * then copied to the build directory, and the receipt is written last, so a failed build leaves no
 * receipt.
 */
package cysara.core

import java.io.FileNotFoundException
import java.io.IOException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import kotlin.io.path.writeText
import kotlin.io.use
import cysara.CysaraBundle.message

/** Builds a Gowin bitstream (`design.fs`) with yosys, nextpnr-himbaechel and gowin_pack; each stage streams to [build]'s output. */
class GowinBackend(
    private val runner: ProcessRunner,
    private val tools: ToolLocator,
) {
    /**
     * Both fields must match exactly; build checks this first and throws
     * UnsupportedOperationException otherwise.
     */
    fun canBuild(board: BoardDefinition): Boolean =
        board.backend == "gowin" && board.status == "available"

    /** @param output receives stage headers and tool output one line at a time. @throws IOException when a stage exits non-zero. */
    fun build(
        project: ProjectContext,
        output: (String) -> Unit,
        cancellation: Cancellation,
    ): BuildArtifact {
        if (!canBuild(project.board)) throw UnsupportedOperationException(message("core.build.device.unverified"))
        project.validate()
        project.validateBuildConstraints()
        // A missing or non-regular constraints file fails here, before any tool runs.
        val constraints = project.resolve(project.definition.constraints)
        if (!Files.isRegularFile(constraints)) {
            throw FileNotFoundException(message("core.build.cst.missing"))
        }

        val buildDir = project.buildDirectory
        Files.createDirectories(buildDir)
        // Drop any old receipt before building.
        val receipt = project.buildDirectory.resolve("artifact.json")
        Files.deleteIfExists(receipt)
        // This is taken before any stage runs and is checked again after packing.
        val fingerprint = project.fingerprint()

        // use closes the workspace whether the block returns or throws; the pin file is copied in
        // as pins.cst, the name nextpnr is given below.
        return StagedProject(project, false).use { workspace ->
            Files.copy(constraints, workspace.root.resolve("pins.cst"))
            val includes = workspace.includes.joinToString(" ") { "-I${quote(it)}" }
            val defines = project.definition.defines.joinToString(" ") { "-D${quote(it)}" }
            val script = buildString {
                // A single .sv file routes every source through read_slang and a command file;
                // otherwise each file gets its own read_verilog line carrying all include and
                // define flags.
                if (workspace.sources.any { it.endsWith(".sv", ignoreCase = true) }) {
                    val commands = workspace.root.resolve("slang.f")
                    commands.writeText(slangCommandFile(workspace.includes, project.definition.defines, workspace.sources))
                    appendLine("read_slang -j 1 --single-unit --top ${project.definition.top} -f slang.f")
                } else {
                    workspace.sources.forEach { source ->
                        appendLine("read_verilog -sv $includes $defines ${quote(source)}")
                    }
                }
                appendLine(
                    "synth_gowin -nolutram -nowidelut -top ${project.definition.top} -json netlist.json"
                )
            }
            val synthScript = workspace.root.resolve("synth.ys")
            synthScript.writeText(script)

            // Prints a header, streams the tool's lines to output, and turns a non-zero exit code
            // into an IOException naming the stage, which also skips the later stages.
            fun run(tool: String, args: List<String>, stage: String) {
                output("── $stage ──")
                val result = runner.run(
                    tools.command(tool, args, workspace.root),
                    output,
                    cancellation,
                )
                if (result.exitCode != 0) {
                    throw IOException(message("core.stage.failed", stage, result.exitCode.toString()))
                }
            }

            run(
                "yosys",
                listOf("-s", "synth.ys"),
                message("core.build.stage.synthesis"),
            )
            // Reads netlist.json and pins.cst and writes routed.json plus timing.json, using the
            // board's device, family and clock.
            run(
                "nextpnr-himbaechel",
                listOf(
                    "--json", "netlist.json",
                    "--write", "routed.json",
                    "--device", project.board.device,
                    "--vopt", "family=${project.board.family}",
                    "--vopt", "cst=pins.cst",
                    "--freq", formatNumber(project.board.clockMhz),
                    "--report", "timing.json",
                ),
                message("core.build.stage.pnr"),
            )
            run(
                "gowin_pack",
                listOf(
                    "-d", project.board.family,
                    "--mspi_as_gpio",
                    "-o", "design.fs",
                    "routed.json",
                ),
                message("core.build.stage.pack"),
            )

            cancellation.check()
            // A mismatch discards the result instead of recording it under a stale fingerprint.
            if (fingerprint != project.fingerprint()) {
                throw IOException(message("core.build.sources.changed"))
            }
            val fs = workspace.root.resolve("design.fs")
            // A missing or zero-byte design.fs is rejected even when every tool exited 0.
            if (!Files.isRegularFile(fs) || Files.size(fs) == 0L) {
                throw IOException(message("core.build.bitstream.invalid"))
            }
            // Any listed file that was not produced is skipped; existing copies are overwritten.
            listOf("synth.ys", "netlist.json", "routed.json", "timing.json", "design.fs").forEach { name ->
                val source = workspace.root.resolve(name)
                if (Files.exists(source)) {
                    Files.copy(source, project.buildDirectory.resolve(name), StandardCopyOption.REPLACE_EXISTING)
                }
            }
            val artifact = BuildArtifact(fingerprint, "design.fs", sha256(fs))
            JsonFiles.write(receipt, artifact, BuildArtifact.serializer())
            output(message("core.build.done"))
            artifact
        }
    }

    companion object {
        // Wraps a value in double quotes, escaping backslashes and quotes; line breaks and NUL are rejected.
        internal fun quote(value: String): String {
            // The value lands in a one-line script or command-file entry, where a line break would
            // split the argument.
            if (value.any { it == '\n' || it == '\r' || it == '\u0000' }) {
                throw InvalidDataException(message("core.args.invalid"))
            }
            // Backslashes are doubled before quotes are escaped, so the backslash added before a
            // quote is not doubled again: a"b becomes "a\"b".
            return "\"" + value
                .replace("\\", "\\\\")
                .replace("\"", "\\\"") + "\""
        }

        // One quoted argument per line for read_slang's -f file; paths use forward slashes.
        fun slangCommandFile(
            includes: List<String>,
            defines: List<String>,
            sources: List<String>,
        ): String {
            // Converting to forward slashes first means C:\x\y.sv is written as "C:/x/y.sv". Each
            // define is quoted together with its -D, so the flag and its value stay one argument.
            fun path(p: String): String = quote(p.replace('\\', '/'))
            return (includes.map { "-I ${path(it)}" } +
                defines.map { quote("-D$it") } +
                sources.map { path(it) })
                .joinToString("\n", postfix = "\n")
        }

        // Whole numbers print without a fraction; the output does not depend on the locale.
        internal fun formatNumber(value: Double): String =
            if (value == kotlin.math.floor(value) && !value.isInfinite()) value.toLong().toString()
            else value.toString()
    }
}
