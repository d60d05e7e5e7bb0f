/*
 * Builds PSI by parsing text as an in-memory Verilog file named dummy.v.
 */
package cysara.lang

import com.intellij.psi.PsiFileFactory
import com.intellij.util.IncorrectOperationException

object VerilogElementFactory {
    fun file(project: com.intellij.openapi.project.Project, text: String) = PsiFileFactory.getInstance(project)
        .createFileFromText("dummy.v", VerilogFileType, text) as VerilogFile

    /**
     * Parses 'module <name> ; endmodule' and returns that module's name identifier, throwing when
     * the name does not parse as one.
     */
    fun identifier(project: com.intellij.openapi.project.Project, name: String) = file(project, "module $name ; endmodule")
        .modules.first().nameIdentifier
        ?: throw IncorrectOperationException("Invalid identifier: $name")
}
