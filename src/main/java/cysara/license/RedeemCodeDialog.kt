package cysara.license

import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.ui.ValidationInfo
import com.intellij.ui.components.JBLabel
import com.intellij.util.ui.FormBuilder
import com.intellij.util.ui.JBUI
import java.io.IOException
import cysara.CysaraBundle
import cysara.account.ClubAuth
import cysara.account.CysaraAccount

/**
 * Asks for a seat code and redeems it on the signed-in account, then fetches a fresh licence so
 * the new entitlement takes effect. The result is reported as a message.
 */
class RedeemCodeDialog(project: Project?) : CodeDialog<Redeemed>(project) {

    init {
        title = CysaraBundle.message("license.redeem.title")
        setOKButtonText(CysaraBundle.message("license.redeem.ok"))
        // DialogWrapper's init() creates the contents, so the title and OK text are set before it,
        // and validation is switched on only after the fields exist.
        init()
        initValidation()
    }

    override fun form(builder: FormBuilder): FormBuilder {
        val note = JBLabel(CysaraBundle.message("license.redeem.note")).apply {
            border = JBUI.Borders.emptyBottom(8)
        }
        return builder
            .addComponent(note)
            .addLabeledComponent(CysaraBundle.message("license.redeem.label"), field)
    }

    /**
     * Rejects text that is not a seat-kind code before submit can run.
     */
    override fun doValidate(): ValidationInfo? = validateCode(field, CysaraCode.Kind.SEAT)

    /**
     * The text is parsed again here to get the parsed code. Every failure here, from parsing or
     * from the signed-out check, is an IOException that carries a bundle message.
     */
    override fun submit(text: String): Redeemed {
        val code = CysaraCode.parse(text) ?: throw IOException(CysaraBundle.message("license.code.invalid"))
        // The account may have signed out after the dialog opened.
        val token = CysaraAccount.getInstance().token() ?: throw IOException(CysaraBundle.message("license.devices.signin"))
        // Sends the normalized display form of the code.
        return CysaraAccountApi.redeem(ClubApi(ClubAuth.baseUrl(), token), code.display)
    }

    override fun succeeded(result: Redeemed) {
        // A code the account already redeemed is not an error; it gets its own message.
        val key = if (result.alreadyRedeemed) "license.redeem.already" else "license.redeem.done"
        // The organization is the argument to both messages.
        Messages.showInfoMessage(project, CysaraBundle.message(key, result.organization), title)
        // The redeemed entitlement only counts once a fresh licence token is fetched.
        LicenseService.getInstance().refreshAsync()
    }
}
