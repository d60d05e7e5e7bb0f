// Stand-in for the IntelliJ Platform: makes the sides of a diff.
package com.intellij.diff

import com.intellij.diff.contents.DocumentContent
import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.project.Project

class DiffContentFactory private constructor() {
    /** A side showing [text] (line breaks made "\n"). */
    fun create(project: Project?, text: String, type: FileType?): DocumentContent =
        DocumentContent(Document(text.replace("\r\n", "\n")), type)

    companion object {
        private val instance = DiffContentFactory()

        @JvmStatic
        fun getInstance(): DiffContentFactory = instance
    }
}
