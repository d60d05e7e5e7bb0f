/*
 * Runs the licence UI against a club server started in-process on a free local port, with sign-in
 * handled by a Java source program run as the host browser. It checks the widget text and the gate
 * at each state: needs sign-in at the start, and needs connection once signed in with no licence
 * token. It then opens the status dialog, the three code dialogs and the devices dialog, and waits
 * for each to show the club's refusal. The finally block clears the three system properties so
 * later tests start without them.
 */
package cysara.license

import com.intellij.openapi.application.Application
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.openapi.wm.StatusBarWidget
import com.intellij.ui.components.JBTextField
import cysara.CysaraBundle
import cysara.account.CysaraAccount
import cysara.club.ClubServer
import java.awt.Component
import java.awt.Container
import java.awt.event.ActionEvent
import java.net.ServerSocket
import java.nio.file.Path
import javax.swing.JLabel
import javax.swing.SwingUtilities
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.junit.jupiter.api.io.TempDir

/** The licence widget shows the state the gate computes, and each dialog of its popup reaches the club stand-in and shows its refusal. */
class LicenseWidgetTest {
    @TempDir
    lateinit var dir: Path

    /**
     * Depth-first flattening of a component tree; orEmpty makes a non-container contribute only
     * itself.
     */
    private fun Component.all(): List<Component> = listOf(this) + ((this as? Container)?.components.orEmpty().flatMap { it.all() })

    /**
     * Collects the text of every label in the dialog's content, read on the Swing thread; a null
     * label text becomes empty.
     */
    private fun texts(dialog: DialogWrapper): List<String> {
        var texts = emptyList<String>()
        SwingUtilities.invokeAndWait { texts = dialog.contentPanel.all().filterIsInstance<JLabel>().map { it.text.orEmpty() } }
        return texts
    }

    /**
     * Polls ok every 100 ms and fails, naming what, once 30 seconds have passed.
     */
    private fun waitFor(what: String, ok: () -> Boolean) {
        val until = System.currentTimeMillis() + 30_000
        while (!ok()) {
            check(System.currentTimeMillis() < until) { "timed out waiting for $what" }
            Thread.sleep(100)
        }
    }

    @Test
    fun `the widget shows the refused state and each licence dialog shows the club's refusal`() {
        System.setProperty("cysara.config.dir", dir.toString())
        ApplicationManager.setApplication(Application())
        // Binding port 0 yields a free port; the socket is closed again so the club server can
        // bind that port.
        val port = ServerSocket(0).use { it.localPort }
        ClubServer.main(arrayOf(port.toString(), "stubs/club/courses"))
        System.setProperty("cysara.server.url", "http://127.0.0.1:$port")
        val java = Path.of(System.getProperty("java.home"), "bin", "java")
        // The browser command runs a single Java source file with the java launcher, passing two
        // arguments.
        System.setProperty("cysara.host.browser", "$java ${Path.of("stubs/browser/SignInBrowser.java").toAbsolutePath()} Ada ada@example.org")
        try {
            val project = Project(dir)
            val widget = LicenseWidgetFactory().createWidget(project) as StatusBarWidget.TextPresentation
            val licence = LicenseService.getInstance()
            assertEquals(LicenseState.NeedsSignIn, licence.state)
            assertEquals(LicenseUi.describe(licence.state), widget.getText())
            assertFalse(LicenseGate.allowed())
            // A malformed code is refused by the code's own check, before anything is sent.
            assertEquals(CysaraBundle.message("license.code.invalid"), validateCode(JBTextField("CYSARA-ABCD-EFGH"), CysaraCode.Kind.SEAT)?.message)

            // The redeem, classroom and devices dialogs act for the signed-in account.
            CysaraAccount.getInstance().signIn(project)
            // Sign-in completes in the background, so the test waits until the account has a
            // token.
            waitFor("sign-in") { CysaraAccount.getInstance().token() != null }
            lateinit var status: LicenseStatusDialog
            SwingUtilities.invokeAndWait { status = LicenseStatusDialog(project) }
            // Signed in, but no licence token: the gate computes "needs connection", and refuses.
            assertEquals(LicenseState.NeedsConnection, licence.state)
            // The status dialog shows the same description as the widget.
            assertTrue(texts(status).any { LicenseUi.describe(licence.state) in it })
            assertEquals(LicenseUi.describe(licence.state), widget.getText())
            assertFalse(LicenseGate.allowed())
            // A check that ended with the state unchanged still takes its "checking" line off the dialog.
            licence.refresh()
            // An empty task drains the Swing events queued before it, so label changes the refresh
            // posted are in place before the texts are read.
            SwingUtilities.invokeAndWait { }
            assertFalse(texts(status).any { CysaraBundle.message("license.dialog.refreshing") in it }, texts(status).toString())

            // Each entry holds a dialog factory, a code to type and the refusal text the club
            // returns for that code.
            val refusals = listOf(
                Triple({ RedeemCodeDialog(project) }, "CYSARA-ABCD-EFGH-JKMK", "This code is not known to the club."),
                Triple({ JoinClassroomDialog(project) }, "CLASS-7", "No classroom has this join code."),
                Triple({ LabActivationDialog(project) }, "CYSARA-LAB-ABCD-EFGH-JKMK", "This lab code is not known to the club."),
            )
            for ((open, code, refusal) in refusals) {
                lateinit var dialog: CodeDialog<*>
                SwingUtilities.invokeAndWait {
                    dialog = open()
                    // The code goes into the dialog's first text field and OK is fired directly,
                    // all within one Swing task.
                    dialog.contentPanel.all().filterIsInstance<JBTextField>().first().text = code
                    dialog.okAction.actionPerformed(ActionEvent(dialog, ActionEvent.ACTION_PERFORMED, "OK"))
                }
                // The reply arrives off the Swing thread, so the labels are polled until the
                // refusal shows.
                waitFor(refusal) { texts(dialog).any { refusal in it } }
            }
            lateinit var devices: DevicesDialog
            SwingUtilities.invokeAndWait { devices = DevicesDialog(project, null) }
            // The devices dialog makes its request on opening and must show the failure message
            // with HTTP 403.
            waitFor("the devices refusal") { texts(devices).any { CysaraBundle.message("license.devices.failed", "HTTP 403") in it } }
        } finally {
            listOf("cysara.config.dir", "cysara.server.url", "cysara.host.browser").forEach(System::clearProperty)
        }
    }
}
