/*
 * Shows the Club account state as a text chip in the IDE status bar and acts on clicks. On install
 * it subscribes to the account topic and starts a one-time verification of the account. The text
 * and tooltip read CysaraAccount's current state each time they are asked for. A click signs in
 * when signed out; otherwise it opens a menu to switch account or sign out.
 */
package cysara.account

import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.actionSystem.Separator
import com.intellij.openapi.actionSystem.impl.SimpleDataContext
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.openapi.wm.StatusBar
import com.intellij.openapi.wm.StatusBarWidget
import com.intellij.ui.awt.RelativePoint
import com.intellij.util.Consumer
import java.awt.Component
import java.awt.Point
import java.awt.event.MouseEvent
import cysara.CysaraBundle

internal class AccountWidget(private val project: Project) : StatusBarWidget, StatusBarWidget.TextPresentation {

    override fun ID(): String = AccountWidgetFactory.ID

    override fun getPresentation(): AccountWidget = this

    override fun install(statusBar: StatusBar) {
        // connect(this) ties the subscription to this widget's lifetime. Each account event then
        // asks the status bar to refresh the widget found by this ID.
        ApplicationManager.getApplication().messageBus.connect(this).subscribe(
            CysaraAccount.TOPIC,
            CysaraAccount.Listener { statusBar.updateWidget(ID()) },
        )
        CysaraAccount.instance.verifyOnce()
    }

    override fun dispose() = Unit

    override fun getText(): String {
        val account = CysaraAccount.instance
        // The in-progress text takes precedence over any profile. With neither, the sign-in prompt
        // shows.
        if (account.signingIn) return CysaraBundle.message("account.widget.signing")
        return account.profile?.label ?: CysaraBundle.message("account.widget.signin")
    }

    override fun getTooltipText(): String {
        val profile = CysaraAccount.instance.profile
            ?: return CysaraBundle.message("account.widget.tooltip.out")
        return CysaraBundle.message("account.widget.tooltip.in", profile.label, profile.email)
    }

    override fun getAlignment(): Float = Component.RIGHT_ALIGNMENT

    override fun getClickConsumer(): Consumer<MouseEvent> = Consumer { event ->
        val account = CysaraAccount.instance
        if (!account.signedIn) {
            account.signIn(project)
            return@Consumer
        }

        val group = DefaultActionGroup(
            SwitchAccountAction(),
            Separator.getInstance(),
            SignOutAction(),
        )
        // The popup title is the profile label and may be null. Speed search lets typing filter
        // the actions.
        val popup = JBPopupFactory.getInstance().createActionGroupPopup(
            account.profile?.label,
            group,
            SimpleDataContext.getProjectContext(project),
            JBPopupFactory.ActionSelectionAid.SPEEDSEARCH,
            false,
        )
        // Open upwards: the widget is at the bottom of the window.
        popup.show(RelativePoint(event.component, Point(0, -popup.content.preferredSize.height)))
    }
}
