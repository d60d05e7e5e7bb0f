package cysara.diagnostic

import com.intellij.diagnostic.AbstractMessage
import com.intellij.diagnostic.MessagePool
import com.intellij.diagnostic.MessagePoolListener
import com.intellij.ide.plugins.PluginUtil
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.IdeaLoggingEvent
import com.intellij.openapi.diagnostic.SubmittedReportInfo
import cysara.analytics.Analytics
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Reports any unhandled exception originating from this plugin through
 * [Analytics] automatically, without showing the user a dialog. Only fires
 * while [Analytics.enabled] is set.
 */
object AutoErrorReporter : MessagePoolListener {
    /**
     * Compared with the id of the plugin that owns the throwable, so errors from other plugins and
     * the IDE itself are passed through untouched.
     */
    private const val PLUGIN_ID = "org.cysara.coder.verilog-plugin"

    private val installed = AtomicBoolean()
    private val sent: MutableSet<String> = ConcurrentHashMap.newKeySet()

    fun install() {
        // The flag makes repeated install calls register the listener only once.
        if (installed.compareAndSet(false, true)) {
            MessagePool.getInstance().addListener(this)
        }
    }

    override fun newEntryAdded() {}

    override fun beforeEntryAdded(message: AbstractMessage): Boolean {
        val error: Throwable = message.throwable
        // Returning true always lets the message into the pool, so the IDE still shows it whether
        // or not a report is sent.
        if (!Analytics.enabled) return true
        if (PluginUtil.getInstance().findPluginId(error)?.idString != PLUGIN_ID) return true

        // Run the report on a pooled thread so the thread that logged the
        // error is not blocked.
        ApplicationManager.getApplication().executeOnPooledThread {
            val event = IdeaLoggingEvent(message.message, error, message)
            val props = CysaraErrorReporter.properties(event, null)
            val fingerprint = props["\$exception_fingerprint"].toString()
            // Fingerprints are kept for the life of the process, so an error with the same
            // fingerprint is reported at most once, even when two pooled threads race.
            if (!sent.add(fingerprint)) return@executeOnPooledThread  // already reported
            // A failed report is not marked submitted, but its fingerprint stays in the set, so it
            // is not retried.
            if (Analytics.report(props)) {
                // Mark the message as submitted.
                message.setSubmitted(SubmittedReportInfo(SubmittedReportInfo.SubmissionStatus.NEW_ISSUE))
            }
        }
        return true
    }
}
