/*
 * Works out the indent for a line in a Verilog editor by passing the document text, the offset and
 * the Verilog options from the editor's code style to VerilogFormatter.lineIndent. A null result
 * from the formatter is returned as it is.
 */
package cysara.lang.format

import com.intellij.application.options.CodeStyle
import com.intellij.lang.Language
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.psi.codeStyle.lineIndent.LineIndentProvider
import cysara.lang.VerilogLanguage

class VerilogLineIndentProvider : LineIndentProvider {
    override fun getLineIndent(
        project: Project,
        editor: Editor,
        language: Language?,
        offset: Int,
    ): String? = VerilogFormatter.lineIndent(
        editor.document.immutableCharSequence,
        offset,
        VerilogCodeStyle.options(CodeStyle.getSettings(editor)),
    )

    /**
     * The provider is used only for the Verilog language and not for any language derived from it.
     */
    override fun isSuitableFor(language: Language?): Boolean = language == VerilogLanguage
}
