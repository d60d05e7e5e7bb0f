/*
 * Registers the account status-bar widget by supplying its ID and localized display name, and
 * builds one AccountWidget for each project the IDE asks about.
 */
package cysara.account

import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.StatusBarWidget
import com.intellij.openapi.wm.StatusBarWidgetFactory
import cysara.CysaraBundle

/** Creates the account chip in the IDE status bar. */
internal class AccountWidgetFactory : StatusBarWidgetFactory {

    override fun getId(): String = ID

    override fun getDisplayName(): String = CysaraBundle.message("account.widget.name")

    override fun createWidget(project: Project): StatusBarWidget = AccountWidget(project)

    companion object {
        // AccountWidget.ID() returns this value, so account-event refreshes reach the widget
        // registered here.
        const val ID = "CysaraAccount"
    }
}
