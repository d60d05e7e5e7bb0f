// Stand-in for the IntelliJ Platform: one change of a document: [oldFragment] at [offset] became [newFragment].
package com.intellij.openapi.editor.event

import com.intellij.openapi.editor.Document
import java.util.EventObject

open class DocumentEvent(
    val document: Document,
    val offset: Int,
    val oldFragment: CharSequence,
    val newFragment: CharSequence,
) : EventObject(document)
