package cysara.qsf

import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile
import cysara.CysaraBundle
import cysara.core.ProjectContext
import cysara.core.QsfEdit
import cysara.project.CysaraProjectService

/** The project context of a QSF/CST file, looked up through its virtual file. */
internal fun contextOf(file: PsiFile) =
    file.virtualFile?.let { CysaraProjectService.getInstance(file.project).contextFor(it) }

/** Bind one signal to a pin. */
fun assignPin(project: Project, document: Document, pin: String, signal: String) {
  // Passing one pair keeps a single pin on the same undoable command path as bulk rebinding.
  rebind(project, document, listOf(signal to pin))
}

/**
 * Bind several signal-pin pairs as one undoable edit.
 */
fun rebind(project: Project, document: Document,
           bindings: List<Pair<String, String?>>, exclusive: Boolean = false) {
  // The output format follows the file extension.
  val cst = FileDocumentManager.getInstance().getFile(document)
      ?.extension.equals("cst", true)
  // All pairs run inside one write command, so a single undo reverts the whole batch.
  WriteCommandAction.runWriteCommandAction(project,
      CysaraBundle.message("qsf.assign.command"), null,
      Runnable {
        // Sequential, each edit computed against the current text so that
        // offsets stay valid after the previous binding has been applied.
        for ((signal, pin) in bindings) {
          // Edits of one binding are applied in the order returned, each on the text as already
          // changed.
          for (edit in QsfEdit.bind(document.text, signal, pin, exclusive = exclusive, cst = cst)) {
            document.replaceString(edit.start, edit.end, edit.replacement)
          }
        }
      })
}
