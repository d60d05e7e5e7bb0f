/*
 * Runs the analytics consent flow against a local server. It points the config dir at a temp
 * folder, installs an Application, starts ClubServer on a free port and aims
 * Analytics.URL_PROPERTY at it. Running AnalyticsStartupActivity must turn Analytics.enabled on.
 * Publishing appWillBeClosed must then make the server print a 200 for the batch POST and the
 * project_opened event, which the test catches by redirecting System.out.
 */
package cysara.analytics

import com.intellij.ide.AppLifecycleListener
import com.intellij.openapi.application.Application
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import cysara.club.ClubServer
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.net.ServerSocket
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.io.TempDir

/** At a project's start analytics asks for consent; once agreed, its events reach the club stand-in on this machine when the program closes. */
class AnalyticsConsentTest {
    @TempDir
    lateinit var dir: Path

    @Test
    fun `asks for consent, then records the project's opening to this machine`() {
        System.setProperty("cysara.config.dir", dir.toString())
        ApplicationManager.setApplication(Application())
        // Port 0 makes the OS pick a free port; use closes the socket so ClubServer.main can bind
        // that number.
        val port = ServerSocket(0).use { it.localPort }
        ClubServer.main(arrayOf(port.toString(), "stubs/club/courses"))
        System.setProperty(Analytics.URL_PROPERTY, "http://127.0.0.1:$port/analytics")
        // The host answers the consent question as a user who agrees.
        System.setProperty("cysara.host.answer", "yes")
        val out = System.out
        val club = ByteArrayOutputStream()
        System.setOut(PrintStream(club, true))
        try {
            assertTrue(!Analytics.enabled)
            runBlocking { AnalyticsStartupActivity().execute(Project(dir)) }
            assertTrue(Analytics.enabled)
            ApplicationManager.getApplication().messageBus.syncPublisher(AppLifecycleListener.TOPIC).appWillBeClosed(false)
            assertTrue("POST /analytics/batch/ -> 200" in club.toString(), club.toString())
            assertTrue("analytics event: {\"event\":\"project_opened\"" in club.toString(), club.toString())
        } finally {
            // Restores stdout and clears all three properties so later tests in the same JVM start
            // without them.
            System.setOut(out)
            listOf("cysara.config.dir", Analytics.URL_PROPERTY, "cysara.host.answer").forEach(System::clearProperty)
        }
    }
}
