/*
 * Reports references inside a `module` that resolve to nothing, offering DeclareWireFix to declare
 * the name as a wire. The whole file text is scanned once when the visitor is built, and any
 * `include, `import` or `::` turns the visitor off for the file. Each unresolved reference is then
 * cleared against its module's block labels (computed lazily and cached per module for this
 * visitor), against indexed module names, and against the text before it on its line.
 */
package cysara.lang

import com.intellij.codeInspection.LocalInspectionTool
import com.intellij.codeInspection.ProblemsHolder
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiElementVisitor
import com.intellij.psi.util.PsiTreeUtil
import cysara.CysaraBundle

/**
 * Inspection: identifiers that resolve to nothing. Files that use `include, `import` or `::`
 * are skipped entirely, and names that are block labels in their module are not reported.
 */
class VerilogUndeclaredInspection : LocalInspectionTool() {

    override fun buildVisitor(holder: ProblemsHolder, isOnTheFly: Boolean): PsiElementVisitor {
        val file = holder.file as? VerilogFile ?: return PsiElementVisitor.EMPTY_VISITOR
        val text = file.text
        val hasExternalNaming = INCLUDE.containsMatchIn(text) ||
            IMPORT.containsMatchIn(text) || SCOPE.containsMatchIn(text)
        if (hasExternalNaming) return PsiElementVisitor.EMPTY_VISITOR
        // Keyed by module, so each module's leaves are scanned at most once per visitor, however
        // many unresolved names it holds.
        val blockLabelCache = HashMap<VerilogModule, Set<String>>()
        return object : PsiElementVisitor() {
            override fun visitElement(element: PsiElement) {
                if (element !is VerilogReferenceElement ||
                    element.node.elementType != VerilogElements.REFERENCE) return
                val module = PsiTreeUtil.getParentOfType(element, VerilogModule::class.java) ?: return
                // Containers whose keyword is anything other than "module" are skipped.
                if (module.keyword != "module") return
                val name = element.text
                // Resolution runs before the label scan and index lookup, so resolved names never
                // pay for either.
                if (element.reference.resolve() != null) return
                val labels = blockLabelCache.getOrPut(module) { blockLabels(module) }
                if (name in labels) return
                // A name matching an indexed module, for example the type in an instantiation, is
                // not reported.
                if (VerilogModuleIndex.findModules(element.project, name).isNotEmpty()) return
                // Names inside an attribute `(* ... *)` that is still open on this line are not signals.
                val file = element.containingFile.text
                // With no newline before the element, lastIndexOf gives -1 and the line starts at
                // offset 0.
                val lineStart = file.lastIndexOf('\n', element.textOffset) + 1
                val line = file.substring(lineStart, element.textOffset)
                // Given "(* keep = foo", foo is skipped; given "(* a *) foo", foo is still
                // checked.
                if ("(*" in line && "*)" !in line) return
                // Lines carrying `foreach` are skipped: its iterator names are not declared signals.
                if ("foreach" in line) return
                holder.registerProblem(
                    element,
                    CysaraBundle.message("inspection.undeclared", name),
                    DeclareWireFix(name),
                )
            }
        }
    }

    /** Block labels (`name: begin` / `keyword : name`) declared anywhere in the module. */
    private fun blockLabels(module: VerilogModule): Set<String> {
        val sig = significantLeaves(module)
        return buildSet {
            for (i in sig.indices) {
                val leaf = sig[i]
                if (leaf.node.elementType != VerilogTokens.IDENTIFIER) continue
                // getOrNull yields null past either end of the list, so leaves near the edges are
                // safe.
                val prev = sig.getOrNull(i - 1)
                val prev2 = sig.getOrNull(i - 2)
                val next = sig.getOrNull(i + 1)
                val next2 = sig.getOrNull(i + 2)
                // Excluding `default` keeps `default : x = 1;` inside a case from making x a
                // label.
                if (prev?.node?.elementType == VerilogTokens.COLON && prev2 != null &&
                    prev2.node.elementType in VerilogTokens.KEYWORDS && !prev2.isKeyword("default")
                )
                    add(leaf.text) // keyword : name
                // Matches forms such as `blk : begin` or `chk : assert`.
                if (next?.node?.elementType == VerilogTokens.COLON && next2 != null &&
                    next2.isKeyword("begin", "fork", "assert", "assume", "cover", "for", "if")
                ) add(leaf.text) // name: begin/fork/assert/...
            }
        }
    }

    companion object {
        private val INCLUDE = Regex("""`include\b""")
        private val IMPORT = Regex("""\bimport\b""")
        private val SCOPE = Regex("""::""")
    }
}
