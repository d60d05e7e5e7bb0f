package cysara.license

import com.intellij.openapi.project.Project
import cysara.CysaraBundle

object LicenseGate {

    /**
     * Whether use is currently allowed: always when licensing is disabled,
     * otherwise as decided by [LicenseService.evaluate].
     */
    fun allowed(): Boolean =
        LicenseService.disabled || LicenseService.instance.evaluate().allowed

    /**
     * Enforce the license for action handlers. Returns normally when use is
     * allowed; otherwise opens the license status dialog and throws
     * [LicenseRequiredException].
     */
    fun require(project: Project?) {
        // When licensing is disabled, nothing is evaluated and no dialog opens.
        if (LicenseService.disabled) return
        val state = LicenseService.instance.evaluate()
        if (state.allowed) return
        // The status dialog opens before the throw, so callers catching the exception need not
        // show it again.
        LicenseUi.showStatus(project)
        throw LicenseRequiredException(state)
    }

    /** The hard-stop reason for [state]. */
    fun reason(state: LicenseState): String =
        CysaraBundle.message("license.required", LicenseUi.describe(state))

    /** Same gate as [require], but returns false instead of throwing. */
    fun check(project: Project?): Boolean =
        try {
            // This still opens the status dialog when use is denied; only the exception is
            // suppressed.
            require(project)
            true
        } catch (e: LicenseRequiredException) {
            false
        }
}
