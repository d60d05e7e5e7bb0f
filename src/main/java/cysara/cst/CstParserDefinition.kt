/*
 * Connects the constraint lexer to the platform's parsing: every token becomes a leaf directly
 * under one file node of type FILE, the comment and string token sets drive comment and literal
 * handling, and createFile wraps the result as CstFile.
 */
package cysara.cst

import com.intellij.lang.ASTNode
import com.intellij.lang.ParserDefinition
import com.intellij.lang.PsiParser
import com.intellij.openapi.project.Project
import com.intellij.psi.FileViewProvider
import com.intellij.psi.tree.IFileElementType
import com.intellij.psi.tree.TokenSet

class CstParserDefinition : ParserDefinition {

    override fun createLexer(project: Project?): CstLexer = CstLexer()

    // Flat parse: every token goes directly under the file node.
    override fun createParser(project: Project?): PsiParser =
        PsiParser { root, builder ->
            val m = builder.mark()
            while (!builder.eof()) builder.advanceLexer()
            m.done(root)
            builder.treeBuilt
        }

    override fun getFileNodeType(): IFileElementType = FILE

    override fun getCommentTokens(): TokenSet = CstTokens.COMMENTS

    override fun getStringLiteralElements(): TokenSet = CstTokens.STRINGS

    /**
     * No marker other than the root is ever made, so no composite element is expected here.
     */
    override fun createElement(node: ASTNode): Nothing = throw UnsupportedOperationException(node.elementType.toString())

    override fun createFile(viewProvider: FileViewProvider): CstFile = CstFile(viewProvider)

    companion object {
        val FILE: IFileElementType = IFileElementType(CstLanguage)
    }
}
