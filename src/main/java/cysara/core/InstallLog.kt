package cysara.core

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Attachment
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.progress.ProcessCanceledException
import java.io.RandomAccessFile
import java.nio.file.Files
import java.nio.file.Path
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlin.collections.ArrayDeque
import kotlin.io.path.name
import kotlin.io.path.readText
import cysara.CysaraBundle
import cysara.license.ClientHeaders

/**
 * Error policy for install/start steps.
 *
 * [run] wraps a step, streaming its output both to the caller's output and to a per-tool
 * file log. On failure it throws an [InstallException] whose message carries the last
 * output lines and the log location, and whose attachment holds the log tail. The
 * outermost [run] frame reports the failure as an IDE error.
 *
 * Helpers:
 *  - [cancelled]: whether a throwable is user cancellation, bare or as an
 *    [InstallException]'s cause; cancellation is rethrown unchanged and not reported.
 *  - [attachment]/[tail]/[redact]: build a redacted log attachment from a file.
 */
object InstallLog {
    private val LOG = Logger.getInstance(InstallLog::class.java)

    /** Number of recent non-blank output lines kept for the exception message. */
    private const val TAIL_LINES = 15

    /** Default byte cap for [tail], used for the attachment content. */
    const val ATTACHMENT_BYTES = 256 * 1024

    /** Per-thread [run] nesting depth - only the OUTERMOST frame reports, inner frames merely rethrow. */
    private val depth = ThreadLocal.withInitial { 0 }

    fun <T> run(
        tool: String,
        output: (String) -> Unit,
        // Defaults to the shared logs directory; the file is named <tool>-install.
        directory: Path = ManagedPaths.logs,
        block: ((String) -> Unit) -> T,
    ): T {
        // A log file that cannot be created does not fail the step; output then goes only to the
        // caller.
        val log = runCatching { StageLog("$tool-install", output, directory) }.getOrNull()
        val sink = log?.sink ?: output
        // Keep the last non-blank output lines so the exception message can carry them.
        val tail = ArrayDeque<String>()
        // Appends to the tail are synchronized because the block may call this sink from several
        // threads.
        val recording: (String) -> Unit = { line ->
            sink(line)
            if (line.isNotBlank()) synchronized(tail) { tail.addLast(line); if (tail.size > TAIL_LINES) tail.removeFirst() }
        }
        // Read before incrementing, so only a frame entered at depth 0 counts as outermost.
        val outermost = depth.get() == 0
        depth.set(depth.get() + 1)
        try {
            if (log != null) {
                // Run header: version + system info + timestamp.
                log.sink("CYSARA Coder ${pluginVersion()} · $tool · ${Instant.now()}")
                log.sink("${System.getProperty("os.name")} ${System.getProperty("os.version")} " +
                    "${System.getProperty("os.arch")} · Java ${System.getProperty("java.version")}")
            }
            return block(recording)
        } catch (e: Throwable) {
            // Cancellation is rethrown as is: no stack trace in the log, no wrapping and no IDE
            // error report.
            if (cancelled(e)) { log?.sink?.invoke("Cancelled."); throw e }
            log?.sink?.invoke(e.stackTraceToString())
            // Closed before the exception is built, so the attachment read from the file includes
            // the stack trace just written.
            log?.close()
            // An InstallException from a nested run already carries its own tail and log path, so
            // it passes through unchanged rather than being wrapped again.
            val failure = if (e is InstallException) e else InstallException(
                tool,
                log?.path,
                listOfNotNull(e.message ?: e.toString(),
                    synchronized(tail) { tail.joinToString("\n") }.takeIf { it.isNotEmpty() && it !in (e.message ?: "") },
                    log?.path?.let { CysaraBundle.message("core.install.log", it) },
                ).joinToString("\n"),
                e,
            )
            // Only the outermost frame reports; inner frames just rethrow.
            if (outermost) report(failure)
            throw failure
        } finally {
            // The depth is restored on every exit, including cancellation, so a later call on this
            // thread still sees itself as outermost.
            depth.set(depth.get() - 1)
            log?.close()
        }
    }

    /** True when [e] is user cancellation in any shape an install step can see it. */
    fun cancelled(e: Throwable): Boolean =
        e is CancellationException ||
            e is ProcessCanceledException ||
            e is InterruptedException ||
            // A cancellation wrapped as an install failure counts as cancellation too.
            (e is InstallException && e.cause?.let(::cancelled) == true)

    /** Attachment over a file's [tail], with home-dir paths redacted. */
    fun attachment(file: Path): Attachment = Attachment(file.name, redact(tail(file))).apply { isIncluded = true }

    /** Last [bytes] bytes of [file] as text, prefixed with a laconic elision marker when truncated. */
    fun tail(file: Path, bytes: Int = ATTACHMENT_BYTES): String = runCatching {
        val size = Files.size(file)
        if (size <= bytes) file.readText() else {
            val raf = RandomAccessFile(file.toFile(), "r")
            raf.use {
                // With size 300000 and a cap of 262144 this seeks to 37856, and the marker reports
                // those 37856 bytes as elided.
                it.seek(size - bytes)
                val buf = ByteArray(bytes)
                it.readFully(buf)
                // Drop the first (possibly cut) line so the attachment starts on a line boundary.
                "… (${size - bytes} bytes before this)\n" + String(buf, Charsets.UTF_8).substringAfter('\n')
            }
        }
    }.getOrElse { "(cannot read $file: ${it.message})" }

    /** Replaces the user's home directory, in both separator forms, with `~`. */
    fun redact(text: String): String {
        // A home of one character or less (for example "/") is left alone, since replacing it
        // would turn every separator into "~".
        val home = System.getProperty("user.home").takeIf { it.length > 1 } ?: return text
        return text.replace(home, "~").replace(home.replace('\\', '/'), "~")
    }

    /**
     * Logs the failure as an IDE error. No-op without an application or in unit-test mode.
     */
    private fun report(failure: InstallException) {
        // Exits when there is no application, so failures outside the IDE are only rethrown.
        val app = ApplicationManager.getApplication() ?: return
        if (app.isUnitTestMode) return
        LOG.error(CysaraBundle.message("core.install.failed", failure.tool), failure)
    }

    /**
     * A failure to read the version never breaks the header; "?" is written instead.
     */
    private fun pluginVersion(): String =
        runCatching { ClientHeaders.version }.getOrDefault("?")
}
