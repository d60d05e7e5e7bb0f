// Stand-in for the IntelliJ Platform: tells the typed handlers (plugin.xml: typedHandler) of a typed character,
// and pairs quotes with the language's quote handler (lang.quoteHandler).
package com.intellij.codeInsight.editorActions

import com.intellij.lang.LanguageExtensions
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile

object TypedHandlers {
    private fun delegates(): List<TypedHandlerDelegate> =
        LanguageExtensions.instances<Any>("com.intellij.typedHandler").filterIsInstance<TypedHandlerDelegate>()

    /** Before [c] is inserted; false when a handler took the character (STOP). */
    @JvmStatic
    fun beforeCharTyped(c: Char, project: Project, editor: Editor, file: PsiFile): Boolean =
        delegates().none { it.beforeCharTyped(c, project, editor, file) == TypedHandlerDelegate.Result.STOP }

    /** After [c] was inserted at the caret. */
    @JvmStatic
    fun charTyped(c: Char, project: Project, editor: Editor, file: PsiFile) {
        for (delegate in delegates()) {
            if (delegate.charTyped(c, project, editor, file) == TypedHandlerDelegate.Result.STOP) return
        }
    }

    @JvmStatic
    fun quoteHandler(file: PsiFile): QuoteHandler? =
        LanguageExtensions.instances<Any>("com.intellij.lang.quoteHandler", file.language).filterIsInstance<QuoteHandler>().firstOrNull()
}
