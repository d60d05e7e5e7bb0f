package cysara.lang

import com.intellij.psi.PsiElement

/** A name used as a module: what an instance refers to. Resolves anywhere in the project. */
class ModuleReference(element: VerilogReferenceElement) : VerilogReference(element) {

    /**
     * Where several modules share the name, whichever the index returns first wins.
     */
    override fun resolve(): PsiElement? =
        VerilogModuleIndex.findModules(element.project, element.text).firstOrNull()

    override fun getVariants(): Array<Any> =
        VerilogModuleIndex.allNames(element.project).toTypedArray<Any>()
}
