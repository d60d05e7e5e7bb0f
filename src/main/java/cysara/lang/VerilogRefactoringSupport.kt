/*
 * Answers one platform query with a class test alone; the context element is ignored.
 */
package cysara.lang

import com.intellij.lang.refactoring.RefactoringSupportProvider
import com.intellij.psi.PsiElement

/** Allows in-place rename for declarations and modules. */
class VerilogRefactoringSupport : RefactoringSupportProvider() {
  override fun isMemberInplaceRenameAvailable(element: PsiElement, context: PsiElement?): Boolean = element is VerilogDeclaration || element is VerilogModule
}
