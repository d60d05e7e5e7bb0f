/*
 * Shows the current license status as HTML text, the user's classrooms, and links (plus optional
 * buttons) for account and license actions. refreshText rebuilds the status text and every link's
 * state from LicenseService.evaluate and CysaraAccount. It runs at construction, after each link
 * or action, and whenever a license or account message arrives on the application bus. Classrooms
 * are fetched on a pooled thread only when the signed-in flag changes. Results and bus events come
 * back through ui, which drops them once the parent disposable is gone.
 */
package cysara.license

import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.text.StringUtil
import com.intellij.ui.components.ActionLink
import com.intellij.ui.components.JBLabel
import com.intellij.util.ui.JBUI
import cysara.CysaraBundle
import cysara.account.CysaraAccount
import java.awt.BorderLayout
import java.awt.FlowLayout
import java.awt.event.ActionEvent
import javax.swing.AbstractAction
import javax.swing.Box
import javax.swing.JButton
import javax.swing.JPanel

class LicensePanel(
    private val project: Project?,
    parent: Disposable,
    buttons: Boolean = false,
) : JPanel(BorderLayout()) {
    private val text = JBLabel().apply { border = JBUI.Borders.empty(4, 0, 8, 0) }
    private val classes = JBLabel().apply { border = JBUI.Borders.emptyBottom(8) }
    /**
     * Written inside ui callbacks after the pooled fetch; an empty list hides the classes label.
     */
    @Volatile private var classLines = emptyList<String>()
    /**
     * Set on parent disposal; ui checks it so queued callbacks stop touching the panel afterwards.
     */
    @Volatile private var disposed = false
    /**
     * Links that need a signed-in account; refreshText enables or disables them all together.
     */
    private val accountLinks = mutableListOf<ActionLink>()
    private val forgetLabLink: ActionLink
    private val redeemLink: ActionLink
    private val labLink: ActionLink
    /**
     * Null until the first refreshText, so the first call always loads classes; after that,
     * classes reload only when sign-in flips.
     */
    private var lastSignedIn: Boolean? = null

    val signInAction = object : AbstractAction(CysaraBundle.message("license.action.signin")) {
        override fun actionPerformed(e: ActionEvent) = CysaraAccount.getInstance().signIn(project)
    }

    val reconnectAction = object : AbstractAction(CysaraBundle.message("license.action.reconnect")) {
        override fun actionPerformed(e: ActionEvent) {
            // Returns without waiting for the refresh, so the refreshText below may show the
            // refreshing line; a later LicenseService topic message redraws the panel.
            LicenseService.getInstance().refreshAsync()
            refreshText()
        }
    }

    val devicesAction = object : AbstractAction(CysaraBundle.message("license.action.devices")) {
        override fun actionPerformed(e: ActionEvent) = LicenseUi.showDevices(project, null)
    }

    val getLicenseAction = object : AbstractAction(CysaraBundle.message("license.action.get")) {
        override fun actionPerformed(e: ActionEvent) = LicenseUi.getLicense()
    }

    init {
        // Disposal only flips the flag; blocks already queued through ui see it in their expired
        // check and are skipped.
        Disposer.register(parent) { disposed = true }
        // The connection is bound to parent, so both subscriptions end with the panel's owner.
        val connection = ApplicationManager.getApplication().messageBus.connect(parent)
        connection.subscribe(LicenseService.TOPIC, LicenseService.Listener { _ ->
            ui {
                refreshText()
            }
        })
        connection.subscribe(CysaraAccount.TOPIC, CysaraAccount.Listener { _ ->
            ui {
                refreshText()
            }
        })
        add(text, BorderLayout.NORTH)
        add(classes, BorderLayout.CENTER)
        val signedIn = CysaraAccount.getInstance().signedIn
        val links = JPanel(FlowLayout(FlowLayout.LEFT, 0, 0))
        // Redeem and join start enabled only when signed in; refreshText keeps this in step
        // afterwards.
        redeemLink = createLink(links, "action.Cysara.RedeemCode.text", signedIn) { RedeemCodeDialog(project).show() }
        accountLinks += redeemLink
        accountLinks += createLink(links, "action.Cysara.JoinClassroom.text", signedIn) {
            JoinClassroomDialog(project).show()
            // Runs after show returns, reloading the class list however the dialog ended.
            loadClasses()
        }
        // Always enabled and kept out of accountLinks, so lab activation never depends on sign-in.
        labLink = createLink(links, "action.Cysara.LabActivation.text", true) { LabActivationDialog(project).show() }
        // Built without createLink, so it has no right border; forgetLab redraws itself, and only
        // after a confirmed choice.
        forgetLabLink = ActionLink(CysaraBundle.message("license.lab.forget")) { forgetLab() }
        links.add(forgetLabLink)
        if (buttons) {
            add(JPanel(BorderLayout()).apply {
                add(links, BorderLayout.NORTH)
                add(JPanel(FlowLayout(FlowLayout.LEFT, 0, 0)).apply {
                    border = JBUI.Borders.emptyTop(16)
                    listOf(signInAction, reconnectAction, devicesAction, getLicenseAction).forEach {
                        add(JButton(it))
                        add(Box.createHorizontalStrut(JBUI.scale(8)))
                    }
                }, BorderLayout.SOUTH)
            }, BorderLayout.SOUTH)
        } else {
            add(links, BorderLayout.SOUTH)
        }
        // lastSignedIn is still null here, so this first refresh also starts the initial class
        // load.
        refreshText()
    }

    private fun loadClasses() {
        // When signed out, the list is cleared at once with no service call, which hides the
        // label.
        if (!CysaraAccount.getInstance().signedIn) {
            classLines = emptyList()
            showClasses()
            return
        }
        ApplicationManager.getApplication().executeOnPooledThread {
            // runCatching turns any failure into a single localized failure line instead of an
            // empty list.
            val result = runCatching { LicenseService.getInstance().classrooms() }
            ui {
                classLines = result.getOrNull()?.map {
                    // For example, name "A" with organization "B" gives "A（B）"; a blank or null
                    // organization gives just "A".
                    if (!it.organization.isNullOrBlank()) "${it.name}（${it.organization}）" else it.name
                } ?: listOf(CysaraBundle.message("license.dialog.classes.failed"))
                showClasses()
            }
        }
    }

    private fun showClasses() {
        classes.isVisible = classLines.isNotEmpty()
        // The heading and each class name are escaped before going into HTML; the fixed body width
        // makes long lines wrap.
        classes.text = "<html><body style='width: 380px'>" +
            StringUtil.escapeXmlEntities(CysaraBundle.message("license.dialog.classes")) +
            "<br>" +
            classLines.joinToString("<br>") { "・${StringUtil.escapeXmlEntities(it)}" } +
            "</body></html>"
    }

    private fun forgetLab() {
        val organization = LicenseService.getInstance().labOrganization.orEmpty()
        // Any answer other than Yes, including closing the dialog, leaves the lab claims in place.
        if (Messages.showYesNoDialog(
                this,
                CysaraBundle.message("license.lab.forget.confirm", organization),
                CysaraBundle.message("license.dialog.title"),
                null,
            ) != Messages.YES
        ) return
        LicenseService.getInstance().forgetLab()
        refreshText()
    }

    private fun refreshText() {
        val service = LicenseService.getInstance()
        val state = service.evaluate()
        // The bold first line is the short state description; the next line adds the longer
        // explanation for that state.
        val lines = mutableListOf("<b>" + StringUtil.escapeXmlEntities(LicenseUi.describe(state)) + "</b>")
        lines += StringUtil.escapeXmlEntities(
            CysaraBundle.message(
                when (state) {
                    is LicenseState.Trial -> "license.dialog.trial"
                    is LicenseState.Licensed -> "license.dialog.licensed"
                    LicenseState.NeedsSignIn -> "license.dialog.signin"
                    LicenseState.NeedsConnection -> "license.dialog.connection"
                    LicenseState.Expired -> "license.dialog.expired"
                    LicenseState.TooManyDevices -> "license.dialog.devices"
                    LicenseState.Disabled -> "license.dialog.disabled"
                },
            ),
        )
        // The lab line appears whenever lab claims exist, whatever the overall state is.
        service.labClaims?.let {
            lines += StringUtil.escapeXmlEntities(
                CysaraBundle.message(
                    "license.dialog.lab",
                    service.labOrganization.orEmpty(),
                    LicenseUi.date(it.expires),
                ),
            )
        }
        // Holder and offline-until lines are added only when the state allows use; a blank holder
        // name is left out.
        service.claims?.takeIf { state.allowed }?.let {
            if (it.name.isNotBlank()) lines += StringUtil.escapeXmlEntities(CysaraBundle.message("license.dialog.holder", it.name))
            lines += CysaraBundle.message("license.dialog.offline", LicenseUi.date(it.expires))
        }
        if (service.refreshing) lines += CysaraBundle.message("license.dialog.refreshing")
        // Joining with two breaks puts a blank line between paragraphs.
        text.text = "<html><body style='width: 380px'>${lines.joinToString("<br><br>")}</body></html>"
        val signedIn = CysaraAccount.getInstance().signedIn
        accountLinks.forEach { it.isEnabled = signedIn }
        signInAction.isEnabled = !signedIn
        forgetLabLink.isVisible = service.labClaims != null
        // Redeem and lab links hide once licensed; the forget link depends only on whether lab
        // claims exist.
        redeemLink.isVisible = state !is LicenseState.Licensed
        labLink.isVisible = state !is LicenseState.Licensed
        if (lastSignedIn != signedIn) {
            lastSignedIn = signedIn
            loadClasses()
        }
    }

    /**
     * Every link built here redraws after open returns, so the panel reflects whatever the dialog
     * changed.
     */
    private fun createLink(links: JPanel, key: String, enabled: Boolean, open: () -> Unit) =
        ActionLink(CysaraBundle.message(key)) {
            open()
            refreshText()
        }.apply {
            isEnabled = enabled
            border = JBUI.Borders.emptyRight(16)
            links.add(this)
        }

    private inline fun ui(crossinline block: () -> Unit) {
        // ModalityState.any lets updates run even while a modal dialog is showing; the expired
        // condition discards the block once disposed is true.
        ApplicationManager.getApplication().invokeLater({ block() }, ModalityState.any()) { disposed }
    }
}
