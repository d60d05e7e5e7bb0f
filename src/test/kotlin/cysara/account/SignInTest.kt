/*
 * Runs the whole account flow: a ClubServer is started on a free local port, and system properties
 * point the config directory and server URL at it and set the browser to a command that runs
 * SignInBrowser with a name and an email. The widget's click and the switch action each start a
 * sign-in that completes on its own, so each step polls the account before it checks the widget
 * text. All three properties are cleared at the end, whatever the outcome.
 */
package cysara.account

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.actionSystem.impl.SimpleDataContext
import com.intellij.openapi.application.Application
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.StatusBarWidget
import cysara.CysaraBundle
import cysara.club.ClubServer
import java.awt.event.MouseEvent
import java.net.ServerSocket
import java.nio.file.Path
import javax.swing.JLabel
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import org.junit.jupiter.api.io.TempDir

/** Signing in through the club stand-in's page in the (scripted) browser, then Switch Account and Sign Out, as the account widget shows them. */
class SignInTest {
    @TempDir
    lateinit var dir: Path

    /**
     * Command line that runs SignInBrowser.java as a source file with the JVM the tests run on;
     * each step appends a name and an email to it.
     */
    private val browser = "${Path.of(System.getProperty("java.home"), "bin", "java")} ${Path.of("stubs/browser/SignInBrowser.java").toAbsolutePath()}"

    /**
     * Polls [ok] every 100 ms and fails with [what] in the message once 30 seconds have passed,
     * since sign-in finishes off the test's call.
     */
    private fun waitFor(what: String, ok: () -> Boolean) {
        val until = System.currentTimeMillis() + 30_000
        while (!ok()) {
            check(System.currentTimeMillis() < until) { "timed out waiting for $what" }
            Thread.sleep(100)
        }
    }

    @Test
    fun `sign in, switch account and sign out`() {
        System.setProperty("cysara.config.dir", dir.toString())
        ApplicationManager.setApplication(Application())
        // Binds port 0 to get a free port, then closes the socket so the server can bind it.
        val port = ServerSocket(0).use { it.localPort }
        ClubServer.main(arrayOf(port.toString(), "stubs/club/courses"))
        System.setProperty("cysara.server.url", "http://127.0.0.1:$port")
        try {
            val project = Project(dir)
            val widget = AccountWidgetFactory().createWidget(project) as StatusBarWidget.TextPresentation
            val account = CysaraAccount.getInstance()
            assertEquals(CysaraBundle.message("account.widget.signin"), widget.getText())

            // A click on the signed-out widget opens the club's page in the browser.
            System.setProperty("cysara.host.browser", "$browser Ada ada@example.org")
            widget.getClickConsumer()!!.consume(MouseEvent(JLabel(), MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, 1, false))
            // Waits for both the new profile name and signingIn to turn false, so the widget text
            // is read after the flow has settled.
            waitFor("Ada") { account.profile?.name == "Ada" && !account.signingIn }
            assertEquals("Ada (${account.profile!!.clubId})", widget.getText())

            val event = AnActionEvent(SimpleDataContext.getProjectContext(project), Presentation(), "StatusBarWidget")
            System.setProperty("cysara.host.browser", "$browser Grace grace@example.org")
            // The second profile replaces the first without a sign-out in between.
            SwitchAccountAction().actionPerformed(event)
            waitFor("Grace") { account.profile?.name == "Grace" && !account.signingIn }
            assertEquals("Grace (${account.profile!!.clubId})", widget.getText())

            // Sign-out is checked right after the call, with no wait, so it must take effect
            // before actionPerformed returns.
            SignOutAction().actionPerformed(event)
            assertFalse(account.signedIn)
            assertEquals(CysaraBundle.message("account.widget.signin"), widget.getText())
        } finally {
            listOf("cysara.config.dir", "cysara.server.url", "cysara.host.browser").forEach(System::clearProperty)
        }
    }
}
