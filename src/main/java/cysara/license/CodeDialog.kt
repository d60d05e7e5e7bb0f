package cysara.license

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.openapi.util.text.StringUtil
import com.intellij.ui.components.JBLabel
import com.intellij.ui.components.JBTextField
import com.intellij.util.ui.FormBuilder
import com.intellij.util.ui.JBUI
import cysara.CysaraBundle
import javax.swing.JComponent

/**
 * Shared shell for the small code-entry dialogs: a single field, an inline error line under it, and OK/Cancel
 * that only close once the subclass's [submit] call succeeds. When it fails, the message stays in the dialog.
 *
 * [T] is the success value handed to [succeeded].
 */
abstract class CodeDialog<T>(protected val project: Project?) : DialogWrapper(project) {
  /** The single editable field, laid out by each subclass's [form]. */
  protected val field = JBTextField(28)

  /** Inline error line under the field; shows the sending state and any failure, rewritten in place on retry. */
  private val error = JBLabel().apply {
    foreground = JBUI.CurrentTheme.Validator.errorBorderColor()
    border = JBUI.Borders.emptyTop(6)
  }

  /** True while a [submit] call is in flight; blocks re-entrant OK clicks while the OK button is disabled. */
  @Volatile private var busy = false

  /** Runs off the EDT; may throw. */
  protected abstract fun submit(text: String): T

  /** Called on the EDT after the dialog closes, only if [submit] succeeded. */
  protected abstract fun succeeded(result: T)

  /** Lays out the field with any subclass-specific description and trailing controls. */
  protected abstract fun form(builder: FormBuilder): FormBuilder

  override fun createCenterPanel(): JComponent {
    val panel = form(FormBuilder.createFormBuilder())
      .addComponent(error)
      .panel
    // Fixed width so the form doesn't shrink-wrap to the label/field minimums.
    panel.preferredSize = JBUI.size(460, panel.preferredSize.height)
    return panel
  }

  override fun getPreferredFocusedComponent(): JBTextField = field

  /**
   * Validation runs on the EDT first, so a failing check keeps the dialog open without a network
   * call.
   */
  override fun doOKAction() {
    if (busy) return
    val invalid = doValidateAll()
    if (invalid.isNotEmpty()) return
    // Set before the pooled task starts, so a second OK click arriving before the button disables
    // is ignored.
    busy = true
    isOKActionEnabled = false
    error.text = CysaraBundle.message("license.code.sending")
    // Read on the EDT, because Swing components must not be touched from the pooled thread.
    val text = field.text
    ApplicationManager.getApplication().executeOnPooledThread {
      val outcome = runCatching { submit(text) }
      // ModalityState.any lets this run while the modal dialog is still showing; a stricter state
      // could hold it back until the dialog closes.
      ApplicationManager.getApplication().invokeLater({
        busy = false
        isOKActionEnabled = true
        outcome.onSuccess {
          error.text = ""
          // Closing comes before succeeded, so any follow-up UI opens after this dialog is gone.
          close(OK_EXIT_CODE)
          succeeded(it)
        }.onFailure { error.text = "<html>${StringUtil.escapeXmlEntities(clubFailure(it))}</html>" }
      }, ModalityState.any())
    }
  }
}
