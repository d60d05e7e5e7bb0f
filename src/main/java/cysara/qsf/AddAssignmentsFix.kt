/*
 * Offers a quick fix that appends one `set_location_assignment` line with an empty pin for each
 * listed signal, through `QsfAnnotator.appendAssignments`, and then puts the caret just after
 * `PIN_` on the line for the first signal.
 */
package cysara.qsf

import com.intellij.codeInsight.intention.IntentionAction
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiFile
import cysara.CysaraBundle

/** Appends the QSF statements, left to be filled. */
class AddAssignmentsFix(private val signals: List<String>) : IntentionAction {

    /**
     * The signal count is passed to the message, so three missing signals give the text the number
     * 3.
     */
    override fun getText() = CysaraBundle.message("qsf.fix.add", signals.size)
    override fun getFamilyName() = CysaraBundle.message("qsf.fix.family")
    /**
     * Always offered, because the annotator attaches this fix only when some signals are missing.
     */
    override fun isAvailable(project: Project, editor: Editor?, file: PsiFile?) = true
    override fun startInWriteAction() = true

    override fun invoke(project: Project, editor: Editor?, file: PsiFile?) {
        // Without a file or its document there is nothing to edit, so the fix does nothing.
        val document = file?.let { PsiDocumentManager.getInstance(project).getDocument(it) } ?: return
        QsfAnnotator.appendAssignments(document, signals)
        // put the caret on the first empty PIN_
        editor?.caretModel?.moveToOffset(document.text.lastIndexOf("PIN_ -to ${signals.first()}") + 4)
    }
}
