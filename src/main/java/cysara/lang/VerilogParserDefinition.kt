/*
 * Connects VerilogLexer, VerilogParser and the file node type to the IDE and turns parser nodes
 * into PSI classes. Its comment set is what lets PsiBuilder hide comments from the parser's
 * lookahead.
 */
package cysara.lang

import com.intellij.extapi.psi.ASTWrapperPsiElement
import com.intellij.lang.ASTNode
import com.intellij.lang.ParserDefinition
import com.intellij.openapi.project.Project
import com.intellij.psi.FileViewProvider
import com.intellij.psi.PsiElement
import com.intellij.psi.tree.IFileElementType
import com.intellij.psi.tree.TokenSet

class VerilogParserDefinition : ParserDefinition {
  override fun createLexer(project: Project?): VerilogLexer = VerilogLexer()
  override fun createParser(project: Project?): VerilogParser = VerilogParser()
  override fun getFileNodeType(): IFileElementType = FILE
  override fun getCommentTokens(): TokenSet = VerilogTokens.COMMENTS
  override fun getStringLiteralElements(): TokenSet = VerilogTokens.STRINGS
  override fun createFile(viewProvider: FileViewProvider) = VerilogFile(viewProvider)

  /**
   * The three reference node types share one class; a node from declare() becomes a
   * VerilogDeclaration only if its type is in DECLARATION_TYPES, and anything else gets the
   * generic wrapper.
   */
  override fun createElement(node: ASTNode): PsiElement = when (node.elementType) {
    VerilogElements.MODULE -> VerilogModule(node)
    VerilogElements.INSTANCE -> VerilogInstance(node)
    VerilogElements.MODULE_REFERENCE, VerilogElements.PORT_REFERENCE, VerilogElements.REFERENCE -> VerilogReferenceElement(node)
    in VerilogElements.DECLARATION_TYPES -> VerilogDeclaration(node)
    else -> ASTWrapperPsiElement(node)
  }

  companion object {
    /**
     * This is the root type the platform passes to VerilogParser.parse().
     */
    val FILE = IFileElementType(VerilogLanguage)
  }
}
