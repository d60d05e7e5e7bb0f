/*
 * Builds one formatting options value from a single settings object, reading indentation from the
 * Verilog file type, layout switches from the custom settings and the blank-line limit from the
 * common settings.
 */
package cysara.lang.format

import com.intellij.psi.codeStyle.CodeStyleSettings
import cysara.lang.VerilogFileType
import cysara.lang.VerilogLanguage

/** Derives the shared [VerilogFormatOptions] from a project's effective code-style settings. */
object VerilogCodeStyle {
    fun options(settings: CodeStyleSettings): VerilogFormatOptions {
        val indent = settings.getIndentOptions(VerilogFileType)
        // The case-item, directive-column and alignment switches are read from this custom
        // settings class.
        val custom = settings.getCustomSettings(VerilogCodeStyleSettings::class.java)
        // Only the blank-line limit is taken from the common settings.
        val common = settings.getCommonSettings(VerilogLanguage)
        return VerilogFormatOptions(
            indentSize = indent.INDENT_SIZE,
            useTabs = indent.USE_TAB_CHARACTER,
            tabSize = indent.TAB_SIZE,
            indentCaseItems = custom.INDENT_CASE_ITEMS,
            directivesAtColumnZero = custom.DIRECTIVES_AT_COLUMN_ZERO,
            alignDeclarations = custom.ALIGN_DECLARATIONS,
            alignAssignments = custom.ALIGN_ASSIGNMENTS,
            alignPortConnections = custom.ALIGN_PORT_CONNECTIONS,
            alignParameters = custom.ALIGN_PARAMETERS,
            alignTrailingComments = custom.ALIGN_TRAILING_COMMENTS,
            maxBlankLines = common.KEEP_BLANK_LINES_IN_CODE,
        )
    }
}
