/*
 * Dialog that takes a lab code and a computer name and activates them through the license service.
 * The form method lays out a note, the inherited code field and the name field. The submit method
 * returns the registered computer, which the succeeded method reports.
 */
package cysara.license

import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.ui.ValidationInfo
import com.intellij.openapi.util.text.StringUtil
import com.intellij.ui.components.JBLabel
import com.intellij.ui.components.JBTextField
import com.intellij.util.ui.FormBuilder
import com.intellij.util.ui.JBUI
import java.io.IOException
import cysara.CysaraBundle

class LabActivationDialog(project: Project?) : CodeDialog<LabComputer>(project) {

    /**
     * Starts with this machine's device name, 28 columns wide, and is trimmed at submit.
     */
    private val name = JBTextField(LicenseService.deviceName(), 28)

    init {
        title = CysaraBundle.message("license.lab.title")
        setOKButtonText(CysaraBundle.message("license.lab.ok"))
        // Title and button text are set before init builds the dialog, and initValidation then
        // turns on doValidate checks.
        init()
        initValidation()
    }

    override fun form(builder: FormBuilder): FormBuilder {
        // The fixed width makes the note wrap, and escaping keeps the bundle text from being read
        // as HTML.
        val note = JBLabel("<html><body style='width: 420px'>" +
                StringUtil.escapeXmlEntities(CysaraBundle.message("license.lab.note")) + "</body></html>")
            .apply { border = JBUI.Borders.emptyBottom(8) }
        return builder.addComponent(note)
            .addLabeledComponent(CysaraBundle.message("license.lab.label"), field)
            .addLabeledComponent(CysaraBundle.message("license.lab.name"), name)
    }

    override fun doValidate(): ValidationInfo? = validateCode(field, CysaraCode.Kind.LAB)

    override fun submit(text: String): LabComputer {
        // A code that fails to parse raises an IOException with the invalid-code message.
        // Activation sends the parsed display form, not the raw text.
        val code = CysaraCode.parse(text) ?: throw IOException(CysaraBundle.message("license.code.invalid"))
        return LicenseService.getInstance().activateLab(code.display, name.text.trim())
    }

    override fun succeeded(result: LabComputer) {
        Messages.showInfoMessage(
            project,
            CysaraBundle.message("license.lab.done", result.organization ?: "", result.name ?: name.text),
            title,
        )
    }
}
