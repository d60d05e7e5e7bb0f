/*
 * Checks named connections in a module instantiation against the module they resolve to.
 * Connections before the instance name are looked up as parameters, and those after it as ports;
 * an instance whose module does not resolve is skipped. After that it warns about ports left
 * unconnected.
 */
package cysara.lang

import com.intellij.codeInspection.LocalInspectionTool
import com.intellij.codeInspection.ProblemHighlightType
import com.intellij.codeInspection.ProblemsHolder
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiElementVisitor
import cysara.CysaraBundle

class VerilogInstancePortsInspection : LocalInspectionTool() {
    override fun buildVisitor(holder: ProblemsHolder, isOnTheFly: Boolean): PsiElementVisitor =
        object : PsiElementVisitor() {
            override fun visitElement(element: PsiElement) {
                if (element !is VerilogInstance) return
                val module = element.target() ?: return
                // Only direct children are scanned, so connections are expected at the top level
                // of the instance node.
                val leaves = generateSequence(element.firstChild) { it.nextSibling }.toList()
                // The instance name marks the end of the parameter override list:
                // `core #(PORT_NUMBER) u_impl(.core_clk(core_clk))`
                val nameBoundary = leaves.indexOfFirst { it is VerilogDeclaration }
                val connectedPorts = linkedSetOf<String>()
                leaves.forEachIndexed { index, leaf ->
                    if (leaf.node.elementType != VerilogElements.PORT_REFERENCE) return@forEachIndexed
                    // With no instance name found, every connection counts as a parameter; e.g.
                    // with the name at index 3, a reference at index 1 is a parameter and one at
                    // index 5 is a port.
                    val parameterPosition = nameBoundary < 0 || index < nameBoundary
                    val kind = if (parameterPosition) DeclarationKind.PARAMETER else DeclarationKind.PORT
                    if (module.declaration(leaf.text, setOf(kind)) == null) {
                        val message = if (parameterPosition) "inspection.instance.no.parameter"
                        else "inspection.instance.no.port"
                        holder.registerProblem(leaf,
                            CysaraBundle.message(message, module.name ?: "", leaf.text),
                            ProblemHighlightType.GENERIC_ERROR)
                    } else if (!parameterPosition) {
                        connectedPorts.add(leaf.text)
                    }
                }
                // The missing-port warning needs exactly one instance name, which is where it is
                // shown.
                val anchor = element.names.singleOrNull() ?: return
                // `.*` implicit connection covers every port without naming it.
                if (connectedPorts.isEmpty() || Regex("""\.\s*\*""").containsMatchIn(element.text)) return
                val unconnected = module.portNames.filter { it !in connectedPorts }
                if (unconnected.isNotEmpty()) {
                    holder.registerProblem(anchor,
                        CysaraBundle.message("inspection.instance.missing", unconnected.joinToString()),
                        ProblemHighlightType.WEAK_WARNING)
                }
            }
        }
}
