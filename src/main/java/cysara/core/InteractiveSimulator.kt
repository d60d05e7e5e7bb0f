/*
 * Builds a verilated model of the project's top module, compiles it together with a generated
 * stepping harness, and keeps the resulting executable running so callers can drive it over a
 * line-based text protocol on its stdin and stdout. The companion start first runs verilator to
 * get the model header, derives the ports, clock and optional chain from it, writes the harness,
 * then builds again with the harness and launches the binary. After that, set sends input values
 * and run sends a cycle request, collecting "snap" lines until a "done" line arrives. close asks
 * the process to quit, kills it if it lingers, and then releases the staged project.
 */
package cysara.core

import java.io.BufferedReader
import java.io.Closeable
import java.io.IOException
import java.io.Writer
import java.util.concurrent.TimeUnit
import kotlin.io.path.readText
import kotlin.io.path.writeText
import cysara.CysaraBundle

/**
 * A long-lived simulation process: one verilated model the caller steps forward in chunks.
 * Holds the staged project open (source mapping for compile diagnostics) and the executable
 * until [close].
 */
class InteractiveSimulator private constructor(
    private val staged: StagedProject,
    private val process: Process,
    val ports: List<ModelPort>,
    /** The stepping clock port chosen for this model, or null when the top has none. */
    val clock: String?,
    /** The matched harness chain, or null when there is none. */
    val chain: HarnessChain? = null,
) : Closeable {
    /**
     * The model's stdin: every command is one newline-terminated line, flushed at once so the
     * model never waits on buffered text.
     */
    private val input: Writer = process.outputWriter()
    /**
     * The model's stdout, read only by run; stderr is discarded in start, so this is the only
     * stream consumed.
     */
    private val reader: BufferedReader = process.inputReader()

    /** Output names in the order the model emits them (plus `__595` when chained). */
    private val outputs: List<String> =
        ports.filter { it.direction != ModelPort.Direction.IN && it.supported }.map { it.name } +
            listOfNotNull(if (chain != null) HarnessChain.SAMPLE else null)

    val alive: Boolean get() = process.isAlive

    /** Sends a new value for [port] to the running model. */
    @Synchronized
    fun set(
        port: String,
        value: Long,
    ) {
        input.apply {
            // Values travel as unsigned hex with no prefix, so -1 is sent as ffffffffffffffff, the
            // same form run decodes with parseUnsignedLong.
            write("set $port ${java.lang.Long.toHexString(value)}\n")
            flush()
        }
    }

    /**
     * Runs up to [cycles] model cycles, passing [budgetMs] to the model, and collects the
     * snapshots it reports until it signals the chunk is done.
     */
    @Synchronized
    fun run(
        cycles: Long,
        budgetMs: Int,
    ): InteractiveStep {
        input.write("run $cycles $budgetMs\n")
        input.flush()
        val states = mutableListOf<Pair<Long, Map<String, Long>>>()
        while (true) {
            // A null line means stdout closed; the exit code is shown when the process has ended,
            // otherwise null because exitValue throws while it still runs.
            val line = reader.readLine() ?: throw IOException("interactive simulation exited (${runCatching { process.exitValue() }.getOrNull()})")
            // Tokens whose first word is neither "snap" nor "done" are ignored, and the loop keeps
            // reading.
            val parts = line.trim().split(' ')
            when (parts[0]) {
                "snap" -> {
                    val chunkCycles = parts[1].toLong()
                    // Hex fields after the cycle count map by position onto outputs, so the model
                    // must emit them in that order; with outputs [a, b], "snap 12 1 ff" records
                    // a=1, b=255 at cycle 12.
                    val values =
                        outputs
                            .mapIndexed { index, name -> name to java.lang.Long.parseUnsignedLong(parts[index + 2], 16) }
                            .toMap()
                    states.add(chunkCycles to values)
                }

                "done" -> {
                    // The line "done <cycles> <total> [finish]" ends the chunk; only a fourth
                    // token equal to "finish" sets finished.
                    return InteractiveStep(
                        cycles = parts[1].toLong(),
                        total = parts[2].toLong(),
                        finished = parts.getOrNull(3) == "finish",
                        states = states,
                    )
                }
            }
        }
    }

    override fun close() {
        // A failed write, such as when the process has already exited, is swallowed so the
        // shutdown steps below still run.
        try {
            input.apply {
                write("quit\n")
                flush()
            }
        } catch (e: IOException) {
        }
        // The model gets 500 ms to exit after quit before it is killed.
        if (!process.waitFor(500, TimeUnit.MILLISECONDS)) {
            process.destroyForcibly()
        }
        // The staged project is closed last, after the process that runs inside its root has
        // stopped.
        staged.close()
    }

    companion object {
        /**
         * Verilates [context] for stepwise simulation, builds the interactive harness and
         * starts the resulting binary.
         */
        fun start(
            context: ProjectContext,
            runner: ProcessRunner,
            tools: ToolLocator,
            output: (String) -> Unit,
            cancellation: Cancellation,
            chainFor: (List<ModelPort>) -> HarnessChain? = { null },
            clockFor: (List<ModelPort>) -> String?,
        ): InteractiveSimulator {
            context.validate()
            val top = context.definition.top
            val staged = StagedProject(context, simulation = false)
            // On any failure the staged project is closed before rethrowing; on success the
            // returned simulator owns it and closes it in close.
            try {
                // The same flags drive both the first verilation and the harness build, so both
                // see the same top, includes and defines.
                val flags =
                    buildList {
                        add("--cc")
                        add("--no-timing")
                        add("-Wno-fatal")
                        add("--top-module")
                        add(top)
                        add("--Mdir")
                        add("obj_dir")
                        addAll(staged.includes.map { "-I$it" })
                        addAll(context.definition.defines.map { "-D$it" })
                    }
                // This first pass only generates the C++ model into obj_dir, so that its header
                // can be read below.
                verilate(runner, tools, flags, staged, cancellation, output, emptyList())
                // The generated model header lists the ports of the top module.
                val header = staged.root.resolve("obj_dir/V$top.h").readText()
                val discovered = VerilatedModel.ports(header)
                // The clock and chain are chosen by the caller's functions from the discovered
                // ports, then baked into the generated harness.
                val clock = clockFor(discovered)
                val chain = chainFor(discovered)
                val harness = staged.root.resolve("cysara_interactive.cpp")
                harness.writeText(VerilatedModel.harness(top, discovered, clock, chain))
                output(CysaraBundle.message("board.live.building"))
                val build = VerilatorBuild(runner, tools)
                // The second pass adds --exe with the harness; its output goes through mapOutput
                // so diagnostics point at project files.
                val compiled =
                    build.build(
                        staged.root,
                        flags + listOf("--exe", "cysara_interactive.cpp") + staged.sources,
                        name = "interactive",
                        output = { line -> output(staged.mapOutput(line)) },
                        cancellation = cancellation,
                    )
                if (compiled.exitCode != 0) {
                    throw IOException(
                        CysaraBundle.message(
                            "core.interactive.verilator.failed",
                            compiled.exitCode.toString(),
                        ),
                    )
                }
                // The binary name follows the build name "interactive", with .exe appended on
                // Windows.
                val binary =
                    staged.root.resolve("obj_dir").resolve(if (Host.isWindows) "interactive.exe" else "interactive")
                val builder =
                    ProcessBuilder(binary.toString())
                        .directory(staged.root.toFile())
                builder.environment().putAll(tools.environmentVariables())
                // Stderr is discarded so an unread error stream cannot fill up and block the
                // model.
                builder.redirectError(ProcessBuilder.Redirect.DISCARD)
                val process = builder.start()
                return InteractiveSimulator(staged, process, discovered, clock, chain)
            } catch (e: Throwable) {
                staged.close()
                throw e
            }
        }

        private fun verilate(
            runner: ProcessRunner,
            tools: ToolLocator,
            common: List<String>,
            staged: StagedProject,
            cancellation: Cancellation,
            output: (String) -> Unit,
            extra: List<String>,
        ) {
            val result =
                runner.run(
                    tools.command("verilator", common + extra + staged.sources, staged.root),
                    { output(staged.mapOutput(it)) },
                    cancellation,
                    null,
                )
            if (result.exitCode != 0) {
                throw IOException(
                    CysaraBundle.message(
                        "core.interactive.verilator.failed",
                        result.exitCode.toString(),
                    ),
                )
            }
        }
    }
}
