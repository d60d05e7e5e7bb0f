// Stand-in for the IntelliJ Platform: a text editor's view of a document.
package com.intellij.openapi.editor

import com.intellij.openapi.project.Project
import javax.swing.JComponent

interface Editor {
    val document: Document

    /** The component the text is typed into. */
    val contentComponent: JComponent

    val project: Project?

    val caretModel: CaretModel

    val selectionModel: SelectionModel

    val scrollingModel: ScrollingModel
}
