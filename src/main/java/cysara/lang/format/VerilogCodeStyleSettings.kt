package cysara.lang.format

import com.intellij.psi.codeStyle.CodeStyleSettings
import com.intellij.psi.codeStyle.CustomCodeStyleSettings
import kotlin.jvm.JvmField

/**
 * The name given to the base class tags these settings when stored, and the platform saves and
 * loads the public JvmField fields, so renaming either loses saved values.
 */
class VerilogCodeStyleSettings(container: CodeStyleSettings) :
    CustomCodeStyleSettings("VerilogCodeStyleSettings", container) {
    // Indent case items inside their case statement.
    @JvmField var INDENT_CASE_ITEMS = true

    // Compiler directives start in column 0.
    @JvmField var DIRECTIVES_AT_COLUMN_ZERO = true

    // Column alignment of declarations, assignments, port connections, parameters and trailing
    // comments.
    @JvmField var ALIGN_DECLARATIONS = true
    @JvmField var ALIGN_ASSIGNMENTS = true
    @JvmField var ALIGN_PORT_CONNECTIONS = true
    @JvmField var ALIGN_PARAMETERS = true
    @JvmField var ALIGN_TRAILING_COMMENTS = true
}
