/*
 * Gives the editor a Verilog highlighter; project and file are ignored, so every file gets a new
 * highlighter of the same kind.
 */
package cysara.lang

import com.intellij.openapi.fileTypes.SyntaxHighlighter
import com.intellij.openapi.fileTypes.SyntaxHighlighterFactory
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

class VerilogSyntaxHighlighterFactory : SyntaxHighlighterFactory() {
    override fun getSyntaxHighlighter(
        project: Project?,
        virtualFile: VirtualFile?
    ): SyntaxHighlighter =
        VerilogSyntaxHighlighter()
}
