package cysara.actions

import com.intellij.openapi.actionSystem.AnActionEvent
import cysara.core.Host
import cysara.run.CysaraJob

/** Installs the USB driver; hidden on macOS. */
class InstallUsbDriverAction : JobAction(CysaraJob.INSTALL_USB_DRIVER) {
    override fun update(e: AnActionEvent) {
        super.update(e)
        // Runs after the base update, so the enabled state still follows the project and lock
        // checks and macOS only loses visibility.
        e.presentation.isVisible = !Host.isMac
    }
}
