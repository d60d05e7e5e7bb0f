/*
 * Sets up an Application and a local ClubServer, whose analytics events appear on standard output
 * as lines starting with analytics event:. System properties send analytics to that server and
 * answer the consent question with yes. An error logged for ProjectJson must then be submitted
 * automatically, and submitting the same event through the single errorHandler extension must
 * report a new issue. Standard output is captured so the test can count exactly two exception
 * events that name ProjectJson.
 */
package cysara.diagnostic

import com.intellij.diagnostic.MessagePool
import com.intellij.idea.PluginXml
import com.intellij.openapi.application.Application
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.ErrorReportSubmitter
import com.intellij.openapi.diagnostic.IdeaLoggingEvent
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.SubmittedReportInfo
import com.intellij.openapi.project.Project
import com.intellij.util.Consumer
import cysara.analytics.Analytics
import cysara.analytics.AnalyticsStartupActivity
import cysara.club.ClubServer
import cysara.project.ProjectJson
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.net.ServerSocket
import java.nio.file.Path
import javax.swing.JPanel
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFails
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.io.TempDir

/** An exception thrown in the plug-in's code and logged as an error reaches the plug-in's error reporter, by itself and from the host's error list. */
class ErrorReporterTest {
    @TempDir
    lateinit var dir: Path

    /**
     * Polls ok every 100 ms and, after 30 seconds, fails with an IllegalStateException naming
     * what, because both reports arrive asynchronously.
     */
    private fun waitFor(what: String, ok: () -> Boolean) {
        val until = System.currentTimeMillis() + 30_000
        while (!ok()) {
            check(System.currentTimeMillis() < until) { "timed out waiting for $what" }
            Thread.sleep(100)
        }
    }

    @Test
    fun `a logged error of the plug-in is reported to this machine`() {
        System.setProperty("cysara.config.dir", dir.toString())
        ApplicationManager.setApplication(Application())
        val port = ServerSocket(0).use { it.localPort }
        ClubServer.main(arrayOf(port.toString(), "stubs/club/courses"))
        System.setProperty(Analytics.URL_PROPERTY, "http://127.0.0.1:$port/analytics")
        System.setProperty("cysara.host.answer", "yes")
        val out = System.out
        val club = ByteArrayOutputStream()
        // The PrintStream flushes automatically, so lines printed by the server reach the buffer
        // as they are written; the original System.out is restored in finally.
        System.setOut(PrintStream(club, true))
        try {
            // The project's start asks for consent and installs the automatic reporter.
            runBlocking { AnalyticsStartupActivity().execute(Project(dir)) }
            // The JSON is cut off after name, so parsing must throw, and that throwable is the one
            // the logged error carries.
            val error = assertFails { ProjectJson.parse("{\"schemaVersion\": 1, \"name\": ") }
            Logger.getInstance(ProjectJson::class.java).error("the project file can't be read", error)
            // The fatal error is matched by identity with the thrown exception, so other errors in
            // the pool are ignored.
            val message = MessagePool.getInstance().getFatalErrors().last { it.throwable === error }
            waitFor("the automatic report") { message.isSubmitted }

            // The host's error list sends it again through the errorHandler plugin.xml names.
            val reporter = PluginXml.extensions<ErrorReportSubmitter>("com.intellij.errorHandler").single()
            assertTrue(reporter is CysaraErrorReporter)
            var outcome: SubmittedReportInfo? = null
            // submit must return true and later pass a SubmittedReportInfo to the consumer; while
            // opening is the user description expected in the second event.
            assertTrue(reporter.submit(arrayOf(IdeaLoggingEvent(message.message, error, message)), "while opening", JPanel(), Consumer { outcome = it }))
            waitFor("the report from the error list") { outcome != null }
            assertEquals(SubmittedReportInfo.SubmissionStatus.NEW_ISSUE, outcome!!.status)
            val events = club.toString().lines()
                .filter { it.startsWith("analytics event: {\"event\":\"\$exception\"") && "cysara.project.ProjectJson" in it }
            // One event comes from the automatic report and one from the error list, and the whole
            // captured output is shown if the count differs.
            assertEquals(2, events.size, club.toString())
            assertTrue("\"user_description\":\"while opening\"" in events.last())
        } finally {
            System.setOut(out)
            // Clearing the three properties stops later tests from sending analytics to this
            // server or reusing this config folder.
            listOf("cysara.config.dir", Analytics.URL_PROPERTY, "cysara.host.answer").forEach(System::clearProperty)
        }
    }
}
