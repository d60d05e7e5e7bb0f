package cysara.agent

import java.io.File
import java.io.IOException
import java.nio.file.Path
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlin.text.Charsets
import cysara.core.DefaultProcessRunner
import cysara.core.Host

/**
 * The ACP **terminal** capability. Agents do not hold a shell; they ask the
 * client to run a command, keep reading its output, wait for it, kill it,
 * and release it when done.
 *
 * `wait_for_exit` checks the cancellation signal while it polls, and
 * `kill`/`release` take the whole process tree.
 */
class AgentTerminals(
    /** A terminal's cwd defaults to this directory. */
    private val defaultDirectory: Path,
    private val environment: Map<String, String> = emptyMap(),
) {
    class Terminal(
        val id: String,
        val process: Process,
        private val limit: Int?,
    ) {
        private val buffer = StringBuilder()
        private val listeners = CopyOnWriteArrayList<(String) -> Unit>()
        private var bytes = 0

        @Volatile var truncated = false
            private set
        @Volatile var killed = false
            private set

        /** Where the read pump lives, so `wait_for_exit` can join it. */
        val pump: Thread = Thread({
            val source = process.inputStream
            val reader = source.reader(Charsets.UTF_8)
            val chunk = CharArray(4096)
            while (true) {
                // A read failure, such as the stream closing under a kill, ends the pump like end
                // of stream.
                val n = try { reader.read(chunk) } catch (_: IOException) { -1 }
                if (n < 0) break
                append(String(chunk, 0, n))
            }
        }, "ACP terminal $id").apply { isDaemon = true; start() }

        private fun append(text: String) {
            synchronized(buffer) {
                buffer.append(text)
                // Limits are measured in BYTES, trimmed at character
                // boundaries - `.length` here could drop a character and
                // split an emoji.
                bytes += utf8Length(text)
                // A null limit keeps all output.
                val max = limit ?: return@synchronized
                if (bytes <= max) return@synchronized
                truncated = true
                var drop = 0
                // Drops whole code points from the front until the byte count fits, so the kept
                // tail never starts mid-surrogate. Example: limit 4 and buffer "aé€" (1+2+3=6
                // bytes) drops "a" then "é", leaving "€" at 3 bytes.
                while (bytes > max && drop < buffer.length) {
                    val cp = buffer.codePointAt(drop)
                    bytes -= utf8Length(String(Character.toChars(cp)))
                    drop += Character.charCount(cp)
                }
                buffer.delete(0, drop)
            }
            // Listeners get the untrimmed chunk outside the lock, so a slow listener never blocks
            // the pump's buffer updates.
            listeners.forEach { it(text) }
        }

        val output: String
            get() = synchronized(buffer) { buffer.toString() }

        fun watch(listener: (String) -> Unit) {
            synchronized(buffer) {
                // Replay and registration share the buffer lock, so no chunk is missed or
                // delivered twice between the snapshot and the add.
                val replay = buffer.toString()
                listener(replay)
                listeners.add(listener)
            }
        }

        fun exitStatus(): JsonObject? {
            if (process.isAlive) return null
            return buildJsonObject {
                val code = process.exitValue()
                // A code above 128 is read as 128 plus a signal number only when this side killed
                // the process; a program's own exit of, say, 137 stays an exit code.
                if (!Host.isWindows && code > 128 && killed) {
                    put("exitCode", JsonNull)
                    put("signal", signalName(code - 128))
                } else {
                    put("exitCode", code)
                    put("signal", JsonNull)
                }
            }
        }

        fun kill() {
            killed = true
            if (process.isAlive) DefaultProcessRunner.killTree(process)
        }
    }

    private val terminals = ConcurrentHashMap<String, Terminal>()
    private val created = CopyOnWriteArrayList<(Terminal) -> Unit>()

    /** Registers a listener called for each newly created terminal. */
    fun onCreated(listener: (Terminal) -> Unit) { created += listener }

    operator fun get(id: String): Terminal? = terminals[id]

    internal fun register(connection: AcpConnection) {
        connection.on("terminal/create") { p, _ ->
            val terminal = create(p)
            buildJsonObject { put("terminalId", terminal.id) }
        }
        connection.on("terminal/output") { p, _ ->
            val terminal = find(p)
            buildJsonObject {
                put("output", terminal.output)
                put("truncated", terminal.truncated)
                terminal.exitStatus()?.let { put("exitStatus", it) }
            }
        }
        connection.on("terminal/wait_for_exit") { p, ctx ->
            val terminal = find(p)
            // Poll with a timeout so a cancelled turn ends the wait; a
            // bare waitFor() would pin the thread until the process ends.
            ctx.onCancel { terminal.pump.interrupt() }
            // ctx.check() is expected to throw once the turn is cancelled, which ends this loop.
            while (!terminal.process.waitFor(100, TimeUnit.MILLISECONDS)) ctx.check()
            // Let the last output land before answering.
            terminal.pump.join(2000)
            // An empty object is the fallback when no exit status can be built.
            terminal.exitStatus() ?: JsonObject(emptyMap())
        }
        connection.on("terminal/kill") { p, _ ->
            find(p).kill()
            JsonNull
        }
        connection.on("terminal/release") { p, _ ->
            // Release frees the terminal's resources - the output is gone.
            terminals.remove(string(p, "terminalId"))?.kill()
            JsonNull
        }
    }

    private fun find(p: JsonObject): Terminal =
        terminals[string(p, "terminalId")]
            ?: throw AcpException("Unknown terminal ${string(p, "terminalId")}", AcpException.RESOURCE_NOT_FOUND)

    fun create(p: JsonObject): Terminal {
        val command = string(p, "command")
        val args = (p["args"] as? JsonArray ?: emptyList()).map { it.jsonPrimitive.content }
        // A command with whitespace and no args is taken as a shell line.
        val argv = if (args.isEmpty() && command.any { it.isWhitespace() }) shell(command)
        else listOf(command) + args
        // A missing or empty cwd falls back to the default directory.
        val dir = string(p, "cwd").ifEmpty { defaultDirectory.toString() }

        val pb = ProcessBuilder(argv)
            .directory(File(dir))
            .redirectErrorStream(true)
        // Request env entries are applied after the configured environment, so they win on a
        // shared name.
        pb.environment().apply {
            putAll(environment)
            for (v in array(p, "env")) {
                this[string(v, "name")] = string(v, "value")
            }
        }
        // A command that cannot be started is reported as an error, not a crash.
        val process = try {
            pb.start()
        } catch (e: IOException) {
            throw AcpException(e.message ?: command)
        }
        // Closing stdin gives a command that reads input end of file instead of a wait that never
        // ends.
        process.outputStream.close()

        val terminal = Terminal("term-${UUID.randomUUID()}", process, int(p, "outputByteLimit"))
        terminals[terminal.id] = terminal
        // A failing creation listener is ignored so it cannot fail the create request.
        created.forEach { runCatching { it(terminal) } }
        return terminal
    }

    /** Kills and forgets every terminal. */
    fun releaseAll() {
        terminals.values.forEach { it.kill() }
        terminals.clear()
    }

    companion object {
        fun shell(command: String): List<String> =
            if (Host.isWindows) listOf("cmd.exe", "/c", command) else listOf("/bin/sh", "-c", command)

        /**
         * Counts UTF-8 bytes per code point without encoding; a surrogate pair counts once as 4
         * bytes.
         */
        internal fun utf8Length(s: String): Int {
            var n = 0
            var i = 0
            while (i < s.length) {
                val cp = s.codePointAt(i)
                n += when {
                    cp < 0x80 -> 1
                    cp < 0x800 -> 2
                    cp < 0x10000 -> 3
                    else -> 4
                }
                i += Character.charCount(cp)
            }
            return n
        }

        private fun signalName(n: Int): String = when (n) {
            1 -> "SIGHUP"; 2 -> "SIGINT"; 9 -> "SIGKILL"; 15 -> "SIGTERM"
            else -> "SIG$n"
        }
    }
}
