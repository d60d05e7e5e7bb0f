package cysara.core

import java.io.IOException
import java.nio.file.Paths
import java.time.Duration
import java.util.concurrent.TimeUnit

import kotlin.io.path.name

import cysara.CysaraBundle

/** Runs an external tool, streaming its stdout and stderr to `output` line by line. No shell. */
class DefaultProcessRunner : ProcessRunner {
    override fun run(command: ToolCommand, output: (String) -> Unit, cancellation: Cancellation, timeout: Duration?): ToolResult {
        // A build already cancelled before it starts must never spawn.
        cancellation.check()
        val builder = ProcessBuilder(listOf(command.executable) + command.arguments)
            .directory(command.workingDirectory.toFile())
        command.environment?.let { builder.environment().putAll(it) }
        val tool = Paths.get(command.executable).name
        output("> $tool ${command.arguments.joinToString(" ") { if (it.contains(' ')) "\"$it\"" else it }}")
        val start = System.nanoTime()
        val process = try {
            builder.start()
        } catch (e: IOException) {
            throw IOException(CysaraBundle.message("core.process.start.failed", command.executable, e.message), e)
        }
        // Closing stdin gives the tool end-of-input at once, so one that reads stdin cannot wait
        // forever.
        process.outputStream.close()
        // Both streams feed the one sink on their own threads; the lock keeps the calls to it serialised.
        val lock = Any()
        val readers = listOf(process.inputStream, process.errorStream).map { stream ->
            Thread {
                stream.bufferedReader().useLines { lines -> lines.forEach { line -> synchronized(lock) { output(line) } } }
            }.apply { isDaemon = true; start() }
        }
        // A null timeout leaves no deadline, so only cancellation can stop the wait.
        val deadline = timeout?.let { start + it.toNanos() }
        var timedOut = false
        // Wait in short slices so cancellation and the optional deadline stay observable while a
        // long synthesis runs - waitFor(timeout) alone would block until the process finished.
        while (!process.waitFor(50, TimeUnit.MILLISECONDS)) {
            if (cancellation.isCancelled() || (deadline != null && System.nanoTime() > deadline)) {
                // Checked again so a cancel that races the deadline is reported as cancellation,
                // not a timeout.
                timedOut = !cancellation.isCancelled()
                killTree(process)
                break
            }
        }
        // Waits at most five seconds per reader, so a grandchild holding a pipe open cannot hang
        // the build.
        readers.forEach { it.join(5_000) }
        // Runs after the readers join, so output already produced reaches the sink before the
        // cancellation is thrown.
        cancellation.check()
        if (timedOut) throw TimeoutException(CysaraBundle.message("core.process.timeout"))
        return ToolResult(process.exitValue(), Duration.ofNanos(System.nanoTime() - start))
    }

    companion object {
        /** Kills the process and its whole tree. */
        fun killTree(process: Process) {
            // Descendants are killed first; once the parent dies its children could be reparented
            // and missed.
            process.toHandle().descendants().forEach { it.destroyForcibly() }
            process.destroyForcibly()
            process.waitFor(10, TimeUnit.SECONDS)
        }
    }
}
