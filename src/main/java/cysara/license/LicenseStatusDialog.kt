/*
 * Shows the license state in a modal dialog that hosts a shared panel and lays out that panel's
 * actions as dialog buttons, with the OK button relabelled to close it.
 */
package cysara.license

import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogWrapper
import javax.swing.Action
import javax.swing.JComponent
import cysara.CysaraBundle

/**
 * Dialog showing the license state through the shared [LicensePanel] and its actions.
 */
class LicenseStatusDialog(project: Project?) : DialogWrapper(project) {

    /**
     * Declared before the init block so it exists when init() builds the center panel; it is tied
     * to the dialog's disposable.
     */
    private val panel = LicensePanel(project, disposable)

    init {
        title = CysaraBundle.message("license.dialog.title")
        setOKButtonText(CysaraBundle.message("license.dialog.close"))
        // DialogWrapper.init() calls createCenterPanel and the action factories, so it must run
        // after the title, button text and panel are set.
        init()
    }

    override fun createLeftSideActions(): Array<Action> =
        arrayOf(panel.signInAction, panel.reconnectAction, panel.devicesAction)

    override fun createCenterPanel(): JComponent = panel

    /**
     * The OK action closes the dialog.
     */
    override fun createActions(): Array<Action> = arrayOf(panel.getLicenseAction, okAction)
}
