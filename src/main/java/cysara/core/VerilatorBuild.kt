/*
 * Produces a runnable Verilator model and returns its exit code. Without a managed toolchain it
 * makes a single `verilator --build` call. Otherwise Verilator writes a JSON build plan into
 * obj_dir, which `BuildList.parse` reads after `octalEscapes` rewrites it. Every source is then
 * compiled in parallel with `zig c++`, and all objects are linked into the executable. Runtime
 * objects are shared through a cache directory keyed by versions and flags, and model objects stay
 * in obj_dir.
 */
package cysara.core

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.time.Duration
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import kotlin.io.path.getLastModifiedTime
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.name
import kotlin.io.path.nameWithoutExtension
import kotlin.io.path.readText
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import cysara.CysaraBundle

/**
 * Builds a Verilator model. With a managed Verilator, Verilator is first asked to emit its own
 * `make json` build plan, which is then compiled and linked with the bundled zig; otherwise
 * Verilator builds the model itself.
 */
class VerilatorBuild(private val runner: ProcessRunner, private val tools: ToolLocator) {

    fun build(
        root: Path,
        args: List<String>,
        name: String,
        output: (String) -> Unit,
        cancellation: Cancellation,
        timeout: Duration? = null,
    ): ToolResult {
        // Caps parallelism at 4 even on larger machines. The same count drives Verilator's `-j`
        // and the compile thread pool.
        val jobs = minOf(Runtime.getRuntime().availableProcessors(), 4)
        val managed = tools.managedVerilator() ?: return runner.run(
            tools.command("verilator", args + listOf("--build", "-o", name, "-j", jobs.toString()), root),
            output, cancellation, timeout,
        )

        // The timeout applies only to this Verilator step, since the later compile and link calls
        // pass none.
        val verilated = runner.run(
            tools.command("verilator", args + listOf("--make", "json", "-o", name), root),
            output, cancellation, timeout,
        )
        if (verilated.exitCode != 0) return verilated

        val objDir = root.resolve("obj_dir")
        // Several plans may exist in obj_dir, so the most recently modified `.json` is taken. If
        // there are none, an IOException is thrown.
        val list = objDir.listDirectoryEntries("*.json")
            .maxByOrNull { it.getLastModifiedTime() }
            ?: throw IOException(CysaraBundle.message("core.verilator.build.list.missing", objDir))
        return compile(managed, BuildList.parse(list.readText(), root), objDir, name, jobs, output, cancellation)
    }

    private fun compile(
        managed: ManagedVerilator,
        list: BuildList,
        objDir: Path,
        name: String,
        jobs: Int,
        output: (String) -> Unit,
        cancellation: Cancellation,
    ): ToolResult {
        val started = System.nanoTime()
        val include = managed.verilatorRoot.resolve("include")
        // Order is fixed flags, then derived defines, then the plan's cflags with
        // `-DVL_TIME_CONTEXT` appended and duplicates removed.
        val flags = listOf(
            "-std=gnu++20", "-Os", "-w", "-I.",
            "-I$include", "-I${include.resolve("vltstd")}",
            "-faligned-new", "-fbracket-depth=4096",
        ) + list.defines + (list.cflags + "-DVL_TIME_CONTEXT").distinct()

        val env = tools.environmentVariables()
        val zig = managed.zig.toString()
        // Hashing both versions plus every flag gives a new directory whenever any of them
        // changes. Runtime objects built with different settings are therefore never reused
        // together.
        val runtimeDir = managed.cache.resolve("runtime")
            .resolve(hash(listOf(ManagedVerilator.VERSION, ManagedVerilator.ZIG_VERSION) + flags))
        // Runtime sources map into the shared cache, while model sources map into obj_dir beside
        // the plan.
        val units = list.runtime.map { it to runtimeDir.resolve("${it.nameWithoutExtension}.o") } +
                list.model.map { it to objDir.resolve("${it.nameWithoutExtension}.o") }
        val lock = Any()
        // Worker threads call `log` concurrently, and the lock keeps each line whole and passes
        // lines to `output` one at a time.
        val log: (String) -> Unit = { line -> synchronized(lock) { output(line) } }
        // A missing `zig` entry in the cache is treated as a first build, and a notice is printed
        // before compiling.
        if (!Files.exists(managed.cache.resolve("zig"))) {
            output(CysaraBundle.message("core.verilator.first.build"))
        }

        val pool = Executors.newFixedThreadPool(jobs)
        val results = try {
            units.map { (source, obj) ->
                pool.submit<Pair<Path, Int>> {
                    // An existing cached runtime object counts as success without recompiling.
                    // Model objects are compiled on every build.
                    if (obj.startsWith(runtimeDir) && Files.isRegularFile(obj)) return@submit obj to 0

                    Files.createDirectories(obj.parent)
                    // Shared runtime objects are compiled to a per-thread temporary and moved into place.
                    val compileObj = if (obj.startsWith(runtimeDir)) {
                        // The thread id makes the temporary name differ per worker, and the final
                        // path is only ever replaced by a finished object.
                        obj.resolveSibling("${obj.name}.${Thread.currentThread().id}.tmp")
                    } else {
                        obj
                    }
                    val code = runner.run(
                        ToolCommand(zig, listOf("c++", "-c") + flags + listOf(source.toString(), "-o", compileObj.toString()), objDir, env),
                        log, cancellation,
                    ).exitCode
                    if (code == 0 && compileObj != obj) {
                        runCatching { Files.move(compileObj, obj, StandardCopyOption.REPLACE_EXISTING) }
                            .onFailure { Files.deleteIfExists(compileObj) }
                    }
                    obj to code
                }
            }.map { it.get() }
        } catch (e: ExecutionException) {
            // Rethrows whatever the task itself threw instead of the ExecutionException wrapper.
            throw e.cause ?: e
        } finally {
            // Interrupts any tasks still running when a `get` threw, and releases the pool threads
            // in every case.
            pool.shutdownNow()
        }
        // The first failing unit in source order supplies the exit code. Linking is skipped, and
        // the duration covers compilation only.
        results.firstOrNull { it.second != 0 }?.let {
            return ToolResult(it.second, elapsed(started))
        }
        // Gives cancellation a chance to stop the build between the compile and link phases.
        cancellation.check()

        val executable = objDir.resolve(name + if (Host.isWindows) ".exe" else "")
        // Links every object in unit order, then the plan's ldflags, adding `-pthread` only off
        // Windows.
        val link = runner.run(
            ToolCommand(
                zig,
                listOf("c++") + results.map { "${it.first}" } + list.ldflags +
                    (if (Host.isWindows) emptyList() else listOf("-pthread")) + listOf("-o", "$executable"),
                objDir, env,
            ),
            output, cancellation,
        )
        // The elapsed time covers compile and link but not the Verilator step.
        return ToolResult(link.exitCode, elapsed(started))
    }

    private fun elapsed(start: Long): Duration = Duration.ofNanos(System.nanoTime() - start)

    /**
     * The NUL separator keeps `["ab","c"]` and `["a","bc"]` from hashing alike. The first 8 digest
     * bytes become 16 hex characters.
     */
    private fun hash(parts: List<String>): String =
        MessageDigest.getInstance("SHA-256").digest(parts.joinToString("\u0000").toByteArray()).take(8)
            .joinToString("") { "%02x".format(it) }

    /**
     * Holds the parsed plan: runtime sources for the shared cache, model sources for obj_dir, plus
     * compiler and linker flags and derived `-D` defines.
     */
    data class BuildList(
        val runtime: List<Path>,
        val model: List<Path>,
        val cflags: List<String>,
        val ldflags: List<String>,
        val defines: List<String>,
    ) {
        companion object {
            fun parse(text: String, root: Path): BuildList {
                // Missing `options` or `sources` objects become empty, so every list derived from
                // them is empty.
                val json = Json.parseToJsonElement(octalEscapes(text)).jsonObject
                val options = json["options"]?.jsonObject ?: JsonObject(emptyMap())
                val sources = json["sources"]?.jsonObject ?: JsonObject(emptyMap())

                fun list(o: JsonObject, key: String): List<String> =
                    (o[key] as? JsonArray)?.map { it.jsonPrimitive.content } ?: emptyList()

                // Any missing or non-true option gives 0, so each `VM_*` define is always 0 or 1.
                fun flag(key: String): Int = if (options[key]?.jsonPrimitive?.booleanOrNull == true) 1 else 0

                // Relative entries are resolved against the project root and normalized.
                fun paths(vararg keys: String): List<Path> =
                    keys.flatMap { list(sources, it) }.map { root.resolve(it).normalize() }

                return BuildList(
                    runtime = paths("global"),
                    model = paths("classes_slow", "classes_fast", "support_slow", "support_fast", "user_classes"),
                    cflags = list(options, "cflags"),
                    ldflags = list(options, "ldflags"),
                    defines = listOf(
                        "-DVERILATOR=1", "-DVM_SC=0", "-DVM_VPI=0",
                        "-DVM_COVERAGE=${flag("coverage")}", "-DVM_TIMING=${flag("use_timing")}",
                        "-DVM_TRACE=${flag("trace")}", "-DVM_TRACE_FST=${flag("trace_fst")}",
                        "-DVM_TRACE_VCD=${flag("trace_vcd")}", "-DVM_TRACE_SAIF=${flag("trace_saif")}",
                    ),
                )
            }
        }
    }

    companion object {
        /**
         * Replaces `\ooo` octal escapes with raw bytes and decodes each run of consecutive bytes
         * as UTF-8. This lets multi-byte characters be rebuilt, e.g. `\303\251` gives bytes 0xC3
         * 0xA9, which decode to `é`.
         */
        fun octalEscapes(text: String): String {
            // Text without any octal escape is returned unchanged.
            if (!Regex("""\\[0-3][0-7]{2}""").containsMatchIn(text)) return text
            val out = StringBuilder()
            val bytes = ByteArrayOutputStream()
            fun flush() {
                if (bytes.size() > 0) {
                    out.append(String(bytes.toByteArray(), java.nio.charset.StandardCharsets.UTF_8))
                    bytes.reset()
                }
            }
            var i = 0
            while (i < text.length) {
                val c = text[i]
                // A backslash that ends the text is copied as is.
                if (c != '\\' || i + 1 >= text.length) {
                    flush()
                    out.append(c)
                    i++
                    continue
                }
                val octal = text.substring(i + 1, minOf(i + 4, text.length))
                // Requiring the first digit to be 0–3 keeps the value at most `\377` = 255, so it
                // fits in one byte.
                if (octal.length == 3 && octal[0] in '0'..'3' && octal.all { it in '0'..'7' }) {
                    bytes.write(octal.toInt(8))
                    i += 4
                    continue
                }
                // Any other escape is copied as both characters for the JSON parser. Skipping the
                // escaped character means `\\101` is never read as an octal escape.
                flush()
                out.append(c).append(text[i + 1])
                i += 2
            }
            // Bytes still pending at the end of the text are decoded here.
            flush()
            return out.toString()
        }
    }
}
