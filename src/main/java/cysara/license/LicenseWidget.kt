/*
 * Shows the license state as status-bar text and opens a menu of license actions on click. install
 * subscribes to LicenseService's topic so that each published change refreshes this widget by its
 * ID, then starts the service. getText formats the service's current state through LicenseUi.
 */
package cysara.license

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
import java.awt.Point
import java.awt.event.MouseEvent
import cysara.CysaraBundle

/**
 * Status-bar entry showing whether a license is in force; clicking it opens a menu of the license
 * actions.
 */
internal class LicenseWidget(private val project: Project) : StatusBarWidget, StatusBarWidget.TextPresentation {

    override fun ID(): String = LicenseWidgetFactory.ID

    override fun getPresentation(): StatusBarWidget.WidgetPresentation = this

    override fun install(statusBar: StatusBar) {
        // The connection's parent disposable is this widget, so the subscription ends when the
        // widget is disposed.
        ApplicationManager.getApplication().messageBus.connect(this)
            .subscribe(LicenseService.TOPIC, LicenseService.Listener { statusBar.updateWidget(ID()) })
        // Subscribing before start lets a state published by start reach this listener.
        LicenseService.getInstance().start()
    }

    override fun getText(): String = LicenseUi.describe(LicenseService.getInstance().state)

    override fun getTooltipText(): String = CysaraBundle.message("license.widget.tooltip")

    override fun getAlignment(): Float = java.awt.Component.RIGHT_ALIGNMENT

    override fun getClickConsumer(): Consumer<MouseEvent> = Consumer { e ->
        val group = DefaultActionGroup(
            LicenseInfoAction(),
            RedeemCodeAction(),
            JoinClassroomAction(),
            LabActivationAction(),
            DevicesAction(),
            Separator.getInstance(),
            GetLicenseAction(),
        )
        // The popup's data context carries only this project, and speed search filters the entries
        // as the user types.
        val popup = JBPopupFactory.getInstance().createActionGroupPopup(
            CysaraBundle.message("license.widget.name"),
            group,
            SimpleDataContext.getProjectContext(project),
            JBPopupFactory.ActionSelectionAid.SPEEDSEARCH,
            false,
        )
        // Show the popup just above the clicked widget.
        popup.show(RelativePoint(e.component, Point(0, -popup.content.preferredSize.height)))
    }

    /**
     * The message-bus connection is disposed with the widget, so nothing else needs releasing
     * here.
     */
    override fun dispose() {}
}
