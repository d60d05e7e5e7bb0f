// Stand-in for the IntelliJ Platform: one side of a diff: a text and its file type.
package com.intellij.diff.contents

import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileTypes.FileType

interface DiffContent {
    val contentType: FileType?
}

class DocumentContent(val document: Document, override val contentType: FileType?) : DiffContent
