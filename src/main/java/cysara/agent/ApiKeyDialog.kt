/*
 * Modal dialog titled with the auth method's name, showing its description above a masked
 * 40-column key field. Validation keeps OK blocked while the field is empty, the field gets
 * initial focus, and callers read the entered key from the public field.
 */
package cysara.agent

import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.openapi.ui.ValidationInfo
import com.intellij.ui.components.JBPasswordField
import com.intellij.util.ui.FormBuilder
import cysara.CysaraBundle
import javax.swing.JComponent

/** Collects an API key or token for an auth method. */
class ApiKeyDialog(project: Project, method: AuthMethod) : DialogWrapper(project, true) {

    private val description = method.description
    val field = JBPasswordField()

    init {
        title = method.name
        // init() builds the panel through createCenterPanel, so it runs after description and
        // field are set.
        init()
    }

    override fun createCenterPanel(): JComponent {
        return FormBuilder.createFormBuilder()
            .addComponent(wrapping(description))
            .addLabeledComponent(CysaraBundle.message("agent.auth.key"), field.apply { columns = 40 })
            .panel
    }

    override fun doValidate(): com.intellij.openapi.ui.ValidationInfo? =
        if (field.password.isEmpty()) ValidationInfo(CysaraBundle.message("agent.auth.key.empty"), field) else null

    override fun getPreferredFocusedComponent(): JBPasswordField = field
}
