/*
 * Creates one LicenseWidget per project. The ID constant is also what LicenseWidget.ID() returns,
 * so the factory and the widget name the same status-bar entry.
 */
package cysara.license

import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.StatusBarWidget
import com.intellij.openapi.wm.StatusBarWidgetFactory
import cysara.CysaraBundle

class LicenseWidgetFactory : StatusBarWidgetFactory {
    override fun getId(): String = ID
    override fun getDisplayName(): String = CysaraBundle.message("license.widget.name")
    override fun createWidget(project: Project): StatusBarWidget = LicenseWidget(project)

    companion object {
        const val ID = "CysaraLicense"
    }
}
