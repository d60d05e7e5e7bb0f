// Stand-in for the IntelliJ Platform: hears a document's changes.
package com.intellij.openapi.editor.event

import java.util.EventListener

interface DocumentListener : EventListener {
    fun beforeDocumentChange(event: DocumentEvent) {}

    fun documentChanged(event: DocumentEvent) {}
}
