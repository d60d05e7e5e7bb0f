/*
 * Fills in the hooks of the CodeDialog base. form lays out a note above the code field, doValidate
 * rejects blank input, and submit redeems the code through the account API with the stored token.
 * succeeded reports the joined classroom in an info message.
 */
package cysara.license

import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.ui.ValidationInfo
import com.intellij.ui.components.JBLabel
import com.intellij.util.ui.FormBuilder
import com.intellij.util.ui.JBUI
import java.io.IOException
import javax.swing.JComponent
import cysara.CysaraBundle
import cysara.account.ClubAuth
import cysara.account.CysaraAccount

/**
 * Asks for the classroom join code, then adds the signed-in account to that classroom.
 * The result is reported as a message.
 */
class JoinClassroomDialog(project: Project?) : CodeDialog<JoinedClassroom>(project) {

    init {
        title = CysaraBundle.message("license.join.title")
        setOKButtonText(CysaraBundle.message("license.join.ok"))
        init()
    }

    override fun form(builder: FormBuilder): FormBuilder {
        val note = JBLabel(CysaraBundle.message("license.join.note")).apply {
            border = JBUI.Borders.emptyBottom(8)
        }
        return builder
            .addComponent(note)
            .addLabeledComponent(CysaraBundle.message("license.join.label"), field)
    }

    override fun doValidate(): ValidationInfo? =
        if (field.text.isBlank()) ValidationInfo(CysaraBundle.message("license.join.empty"), field) else null

    override fun submit(text: String): JoinedClassroom {
        // With no stored token, an IOException carrying the sign-in message is thrown instead of
        // calling the API.
        val token = CysaraAccount.getInstance().token() ?: throw IOException(CysaraBundle.message("license.devices.signin"))
        return CysaraAccountApi.join(ClubApi(ClubAuth.baseUrl(), token), text)
    }

    override fun succeeded(result: JoinedClassroom) {
        // Joins whichever parts are present. For example, organization "North High" and name
        // "Biology" give "North High Biology", and a null organization leaves just the name.
        val where = listOfNotNull(result.organization, result.name).joinToString(" ")
        // Membership that already existed picks a different message but fills in the same
        // classroom text.
        val key = if (result.alreadyMember) "license.join.already" else "license.join.done"
        Messages.showInfoMessage(project, CysaraBundle.message(key, where), title)
    }
}
