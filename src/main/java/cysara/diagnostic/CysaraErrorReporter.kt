package cysara.diagnostic

import com.intellij.diagnostic.AbstractMessage
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.diagnostic.ErrorReportSubmitter
import com.intellij.openapi.diagnostic.IdeaLoggingEvent
import com.intellij.openapi.diagnostic.RuntimeExceptionWithAttachments
import com.intellij.openapi.diagnostic.SubmittedReportInfo
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.Task
import com.intellij.util.Consumer
import java.awt.Component
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.time.Duration
import java.time.Instant
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.name
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import cysara.CysaraBundle
import cysara.analytics.Analytics
import cysara.core.InstallException
import cysara.core.InstallLog
import cysara.core.ManagedPaths

/**
 * Sends CYSARA's unhandled errors to analytics as exception events, built in a
 * background task, with redacted logs attached.
 */
class CysaraErrorReporter : ErrorReportSubmitter() {

    override fun getReportActionText(): String = CysaraBundle.message("error.report.action")
    override fun getPrivacyNoticeText(): String = CysaraBundle.message("error.report.privacy")

    override fun submit(
        events: Array<out IdeaLoggingEvent>,
        additionalInfo: String?,
        parentComponent: Component,
        consumer: Consumer<in SubmittedReportInfo>,
    ): Boolean {
        object : Task.Backgroundable(null, CysaraBundle.message("error.report.sending"), false) {
            override fun run(indicator: ProgressIndicator) {
                // all() stops at the first failed report, so later events are not sent and the
                // status becomes FAILED.
                val ok = events.all { Analytics.report(properties(it, additionalInfo)) }
                // NEW_ISSUE when every event was reported, FAILED otherwise.
                val status = if (ok) SubmittedReportInfo.SubmissionStatus.NEW_ISSUE
                             else SubmittedReportInfo.SubmissionStatus.FAILED
                consumer.consume(SubmittedReportInfo(status))
            }
        }.queue()
        // Returning true means the report was accepted for sending. The real outcome reaches the
        // consumer later, from the background task.
        return true
    }

    companion object {
        // Tail sizes read from other (non-attached) logs and from idea.log.
        private const val OTHER_LOGS_BYTES = 64 * 1024
        private const val IDEA_LOG_BYTES = 128 * 1024

        // Total log payload cap sent with one report.
        private const val TOTAL_BYTES = 800 * 1024

        /** Most stack frames sent per exception. */
        private const val MAX_FRAMES = 50

        /**
         * Builds the analytics event's properties: exception list, grouping fingerprint,
         * message, redacted stack trace, user text and a bounded, redacted dict of logs.
         */
        fun properties(event: IdeaLoggingEvent, userText: String?): Map<String, Any?> {
            val throwable = event.throwable
            // The first InstallException anywhere in the cause chain decides the install
            // fingerprint. Its own cause, not the wrapper, supplies the reported type.
            val install = generateSequence(throwable) { it.cause }
                .filterIsInstance<InstallException>().firstOrNull()
            // The root is the deepest cause. A self-referencing cause chain would make this loop
            // forever, so it relies on the chain ending in null.
            val root = generateSequence(throwable) { it.cause }.lastOrNull()

            // 1) Diagnostic logs, bounded + secret-redacted (InstallLog.redact).
            //    Dedup by path.
            val attachments = linkedMapOf<String, String>()
            val included = (event.data as? AbstractMessage)?.includedAttachments.orEmpty()
            val attachThrowables = generateSequence(throwable) { it.cause }
                .filterIsInstance<RuntimeExceptionWithAttachments>()
                .flatMap { it.attachments.asSequence() }
            ((included + attachThrowables).asSequence())
                .forEach { a -> attachments.putIfAbsent(a.path, InstallLog.redact(a.displayText)) }

            // 2) Other recent logs not already attached, newest first: 64 KB each,
            //    budget-cut below.
            val skip = attachments.keys
            // Log files are keyed by file name while attachments are keyed by their path, so skip
            // only matches when an attachment's path equals a bare file name.
            otherLogs(skip).forEach { (name, path) ->
                attachments.putIfAbsent(name, InstallLog.redact(InstallLog.tail(path, OTHER_LOGS_BYTES)))
            }
            // putIfAbsent keeps an earlier entry named "idea.log", so idea.log is only tailed when
            // no attachment already used that key.
            ideaLog()?.let { attachments.putIfAbsent("idea.log", InstallLog.redact(InstallLog.tail(it, IDEA_LOG_BYTES))) }

            // Enforce the total payload cap: keep logs in insertion order until TOTAL_BYTES
            // is used up; the one crossing it keeps only its tail, the rest are dropped.
            var budget = TOTAL_BYTES
            // Lengths are counted in chars, not encoded bytes, so the cap is approximate for
            // non-ASCII text. Logs attached to the error come first in insertion order, so they
            // are the ones most likely to survive the cap.
            val kept = attachments.mapNotNull { (name, content) ->
                if (budget <= 0) null else {
                    // The "… (cut)" marker is added on top of the budget, so the cut log can
                    // exceed the remaining budget by the marker's length, and budget then goes
                    // negative, which drops every later log.
                    val slice = if (content.length > budget) "… (cut)\n" + content.takeLast(budget) else content
                    budget -= slice.length
                    name to slice
                }
            }

            // 3) The error's type and redacted message.
            val cause = install?.cause ?: throwable
            val type = cause?.javaClass?.name ?: "Error"
            // The value falls back to the event's message when there is no throwable or it has no
            // message, and is empty when both are null.
            val value = InstallLog.redact(throwable?.message ?: event.message.orEmpty())

            return mapOf(
                // Exception list and the grouping key.
                "\$exception_list" to exceptionList(throwable, type, value),
                "\$exception_fingerprint" to (if (install != null)
                    "install:${install.tool}:${root?.javaClass?.simpleName}"
                else {
                    // The fingerprint takes the topmost cysara frame of the root cause, so the same
                    // failure reached from different callers groups together. With no such frame,
                    // "null" is interpolated.
                    val topOfOurCode = root?.stackTrace?.firstOrNull{it.className.startsWith("cysara.")}
                    "${root?.javaClass?.name ?: type}:$topOfOurCode"
                }),
                "install_tool" to install?.tool,
                "message" to event.message?.let { InstallLog.redact(it) },
                "stack_trace" to InstallLog.redact(event.throwableText),
                "user_description" to userText?.takeIf { it.isNotBlank() },
                "logs" to buildJsonObject {
                    kept.forEach { (name, content) -> put(name, content) }
                },
            )
        }

        internal fun exceptionList(error: Throwable?, type: String, value: String): JsonArray = buildJsonArray {
            // Only the first 10 links of the cause chain are sent. Index 0 reuses the type and
            // value computed by the caller, which may describe the InstallException's cause rather
            // than the top throwable.
            val chain = generateSequence(error) { it.cause }.take(10).toList()
            // With no throwable, a single entry without a stacktrace is still sent so the list is
            // never empty.
            if (chain.isEmpty()) add(entry(type, value, null))
            chain.forEachIndexed { i, t ->
                if (i == 0) add(entry(type, value, t))
                else add(entry(t.javaClass.name, InstallLog.redact(t.message.orEmpty()), t))
            }
        }

        private fun entry(type: String, value: String, t: Throwable?): JsonObject = buildJsonObject {
            put("type", type)
            put("value", value)
            put("mechanism", buildJsonObject { put("handled", false); put("synthetic", false) })
            if (t != null) put("stacktrace", buildJsonObject { put("type", "raw"); put("frames", frames(t.stackTrace)) })
        }

        internal fun frames(trace: Array<StackTraceElement>): JsonArray = buildJsonArray {
            // Takes the 50 innermost frames, then reverses them so the outermost comes first and
            // the throwing frame is last.
            trace.take(MAX_FRAMES).reversed().forEach { frame ->
                add(buildJsonObject {
                    put("platform", "java"); put("module", frame.className); put("function", frame.methodName)
                    frame.fileName?.let { put("filename", it) }
                    // Non-positive line numbers mean unknown or native and are omitted.
                    if (frame.lineNumber > 0) put("lineno", frame.lineNumber)
                    put("in_app", frame.className.startsWith("cysara."))
                })
            }
        }

        /** `.log` files in the managed logs directory changed in the last 7 days and not already attached, newest first. */
        private fun otherLogs(skip: Set<String>): List<Pair<String, Path>> =
            runCatching {
                val week = Instant.now().minus(Duration.ofDays(7))
                ManagedPaths.logs.listDirectoryEntries("*.log")
                    .filter { it.name !in skip && Files.getLastModifiedTime(it).toInstant() > week }
                    .sortedByDescending { Files.getLastModifiedTime(it) }
                    .map { it.name to it }
            }.getOrDefault(emptyList())

        /** idea.log in the IDE log directory, if it is a regular file. */
        private fun ideaLog(): Path? =
            runCatching {
                // Any failure resolving the IDE log path yields null, so a report is still built
                // without idea.log.
                val p = Paths.get(PathManager.getLogPath(), "idea.log")
                if (Files.isRegularFile(p)) p else null
            }.getOrNull()
    }
}
