// Stand-in for the IntelliJ Platform: the text of one file as PSI sees it, with its name, type and parser.
package com.intellij.psi

import com.intellij.lang.ParserDefinition
import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.vfs.VirtualFile

open class FileViewProvider(
    val manager: PsiManager,
    /** Null for a file made from text (PsiFileFactory). */
    val virtualFile: VirtualFile?,
    val name: String,
    val fileType: FileType,
    val contents: CharSequence,
    /** The parser that makes this file's PSI, or null for a file without one (plain text, TextMate). */
    val parserDefinition: ParserDefinition?,
)
