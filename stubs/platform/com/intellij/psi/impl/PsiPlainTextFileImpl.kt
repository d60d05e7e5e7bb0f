// Stand-in for the IntelliJ Platform: the PSI of a file whose type has no parser (plain text, TextMate-backed
// types): one PLAIN_TEXT leaf under the file node.
package com.intellij.psi.impl

import com.intellij.lang.ASTNode
import com.intellij.lang.Language
import com.intellij.lang.PlainTextLanguage
import com.intellij.lang.ParserDefinition
import com.intellij.lang.PsiParser
import com.intellij.lexer.LexerBase
import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.project.Project
import com.intellij.psi.FileViewProvider
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.TokenType
import com.intellij.psi.tree.IElementType
import com.intellij.psi.tree.IFileElementType
import com.intellij.psi.tree.TokenSet
import org.jetbrains.plugins.textmate.TextMateBackedFileType
import org.jetbrains.plugins.textmate.TextMateLanguage

class PsiPlainTextFileImpl(viewProvider: FileViewProvider) : PsiFileImpl(viewProvider) {
    override fun getParserDefinition(): ParserDefinition = PlainText

    override fun getFileType(): FileType = viewProvider.fileType

    /** TextMate-backed types are in the TextMate language; any other file is plain text. */
    override fun getLanguage(): Language =
        if (fileType is TextMateBackedFileType) TextMateLanguage.LANGUAGE else PlainTextLanguage.INSTANCE

    private object PlainText : ParserDefinition {
        val FILE = IFileElementType("PLAIN_TEXT_FILE", null)

        override fun createLexer(project: Project?) = object : LexerBase() {
            private var buffer: CharSequence = ""
            private var start = 0
            private var end = 0
            private var done = false
            override fun start(buffer: CharSequence, startOffset: Int, endOffset: Int, initialState: Int) {
                this.buffer = buffer; start = startOffset; end = endOffset; done = startOffset >= endOffset
            }
            override fun getState() = 0
            override fun getTokenType(): IElementType? = if (done) null else TokenType.PLAIN_TEXT
            override fun getTokenStart() = start
            override fun getTokenEnd() = end
            override fun advance() { done = true; start = end }
            override fun getBufferSequence() = buffer
            override fun getBufferEnd() = end
        }

        override fun createParser(project: Project?) = PsiParser { root, builder ->
            val marker = builder.mark()
            while (!builder.eof()) builder.advanceLexer()
            marker.done(root)
            builder.treeBuilt
        }

        override fun getFileNodeType() = FILE
        override fun getCommentTokens(): TokenSet = TokenSet.EMPTY
        override fun getStringLiteralElements(): TokenSet = TokenSet.EMPTY
        override fun createElement(node: ASTNode): PsiElement = throw UnsupportedOperationException()
        override fun createFile(viewProvider: FileViewProvider): PsiFile = PsiPlainTextFileImpl(viewProvider)
    }
}
