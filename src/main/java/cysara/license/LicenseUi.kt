/*
 * Turns license states into one line of localized text and opens the license status and devices
 * dialogs later on the UI thread. Both dialog openers do nothing in test or headless runs, and a
 * flag lets only one status dialog be pending or showing at a time.
 */
package cysara.license

import com.intellij.ide.BrowserUtil
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.project.Project
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import cysara.CysaraBundle.message

/** Formatting and dialog openers for the license state. */
object LicenseUi {
    /** Where a customer gets a license. */
    const val GET_LICENSE_URL = "https://plugin-shop.example/license"

    /** Re-entrancy guard: keeps status dialogs from piling up. */
    @Volatile private var statusOpen = false

    /**
     * The date is taken in the system default zone, so the shown day can differ from the UTC day
     * of the instant.
     */
    fun date(instant: Instant): String = DateTimeFormatter.ofPattern("yyyy-MM-dd")
        .withZone(ZoneId.systemDefault())
        .format(instant)

    /** One line describing the state. */
    fun describe(state: LicenseState): String = when (state) {
        is LicenseState.Trial -> message("license.state.trial", state.daysLeft)
        is LicenseState.Licensed -> when {
            // The organization wins: a license with both an organization and an end date shows
            // only the lab message.
            state.organization != null ->
                message("license.state.lab", state.organization)
            state.until != null -> message("license.state.licensed", date(state.until))
            else -> message("license.state.licensed.forever")
        }
        LicenseState.NeedsSignIn -> message("license.state.signin")
        LicenseState.NeedsConnection -> message("license.state.connection")
        LicenseState.Expired -> message("license.state.expired")
        LicenseState.TooManyDevices -> message("license.state.devices")
        LicenseState.Disabled -> message("license.state.disabled")
    }

    /** Headless and test environments open no windows. */
    private val quiet: Boolean
        get() = ApplicationManager.getApplication().let { it.isUnitTestMode || it.isHeadlessEnvironment }

    fun showStatus(project: Project?) {
        if (quiet || statusOpen) return
        // The flag is set before queueing, so calls made while the dialog waits to run also return
        // early.
        statusOpen = true
        // `any` modality: the dialog opens even while another modal window is showing.
        ApplicationManager.getApplication().invokeLater({
            try {
                LicenseStatusDialog(project).show()
            } finally {
                // This runs even if show throws, so a failed dialog does not block later ones.
                statusOpen = false
            }
        }, ModalityState.any())
    }

    fun showDevices(project: Project?, devices: List<Device>?) {
        // There is no guard here, so each call queues another devices dialog.
        if (quiet) return
        ApplicationManager.getApplication().invokeLater(
            { DevicesDialog(project, devices).show() },
            ModalityState.any(),
        )
    }

    fun getLicense() = BrowserUtil.browse(GET_LICENSE_URL)
}
