// Stand-in for the IntelliJ Platform: holds the one colour scheme of the stand-in.
package com.intellij.openapi.editor.colors

class EditorColorsManager private constructor() {
    /**
     * One fixed scheme for the whole run, whereas the platform lets the user switch schemes.
     */
    val globalScheme: EditorColorsScheme = EditorColorsScheme("Default")

    companion object {
        private val instance = EditorColorsManager()

        @JvmStatic
        fun getInstance(): EditorColorsManager = instance
    }
}
