// Stand-in for the IntelliJ Platform: a file template: a name, the new file's extension and its text,
// in which ${NAME} stands for the new file's name.
package com.intellij.ide.fileTemplates

class FileTemplate internal constructor(val name: String, val extension: String, val text: String) {
    /** The text with each ${KEY} of [properties] replaced by its value. */
    fun getText(properties: Map<String, String>): String =
        properties.entries.fold(text) { text, (key, value) -> text.replace("\${$key}", value) }
}
