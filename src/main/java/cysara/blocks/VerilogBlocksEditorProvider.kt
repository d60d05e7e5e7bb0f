/*
 * Opens Verilog files in a split editor that pairs the platform's text editor with a
 * VerilogBlocksEditor. createEditor builds the text editor first and passes that same instance to
 * the blocks view, and the split starts on the text side.
 */
package cysara.blocks

import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.FileEditorPolicy
import com.intellij.openapi.fileEditor.FileEditorProvider
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.fileEditor.TextEditorWithPreview
import com.intellij.openapi.fileEditor.impl.text.TextEditorProvider
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import cysara.CysaraBundle
import cysara.lang.VerilogFileType

/**
 * Pairs the text editor of a Verilog file with a blocks view.
 *
 * [TextEditorWithPreview.Layout.SHOW_EDITOR] makes the text editor the initial layout.
 */
class VerilogBlocksEditorProvider : FileEditorProvider, DumbAware {
  override fun accept(project: Project, file: VirtualFile): Boolean =
    file.fileType == VerilogFileType

  override fun createEditor(project: Project, file: VirtualFile): FileEditor {
    // The cast assumes the default provider returns a TextEditor, and both panes share this one
    // instance.
    val base = TextEditorProvider.getInstance().createEditor(project, file) as TextEditor
    return TextEditorWithPreview(base, VerilogBlocksEditor(project, file, base), CysaraBundle.message("blocks.view.split"), TextEditorWithPreview.Layout.SHOW_EDITOR)
  }

  override fun getEditorTypeId(): String = "cysara-verilog-blocks"

  /**
   * Hiding the default editor stops a second plain text tab from opening, since this editor
   * already contains one.
   */
  override fun getPolicy(): FileEditorPolicy =
    FileEditorPolicy.HIDE_DEFAULT_EDITOR
}
