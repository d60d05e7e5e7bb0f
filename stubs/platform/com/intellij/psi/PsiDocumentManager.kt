// Stand-in for the IntelliJ Platform: links a PsiFile and its document. PSI follows the document on its own (it is
// parsed again once the text changed), so committing is immediate; a change made through PSI is written into
// the document.
package com.intellij.psi

import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project

class PsiDocumentManager private constructor(private val project: Project) {
    /** Documents of files made from text, which have no virtual file. */
    private val lightDocuments = java.util.WeakHashMap<PsiFile, Document>()

    fun getDocument(file: PsiFile): Document? {
        val virtualFile = file.viewProvider.virtualFile
        if (virtualFile != null) return FileDocumentManager.getInstance().getDocument(virtualFile)
        return synchronized(lightDocuments) { lightDocuments.getOrPut(file) { Document(file.text) } }
    }

    fun getPsiFile(document: Document): PsiFile? {
        synchronized(lightDocuments) {
            lightDocuments.entries.firstOrNull { it.value === document }?.let { return it.key }
        }
        val virtualFile = FileDocumentManager.getInstance().getFile(document) ?: return null
        return PsiManager.getInstance(project).findFile(virtualFile)
    }

    /** The PSI is brought up to date when it is next asked for. */
    fun commitDocument(document: Document) {}

    companion object {
        private val instances = java.util.WeakHashMap<Project, PsiDocumentManager>()

        @JvmStatic
        fun getInstance(project: Project): PsiDocumentManager = synchronized(instances) {
            instances.getOrPut(project) { PsiDocumentManager(project) }
        }

        /** A PSI change replaced [start, end) of [file]'s text with [text]: the document follows. */
        @JvmStatic
        fun psiChanged(file: PsiFile, start: Int, end: Int, text: String) {
            val manager = getInstance(file.project)
            val document = manager.getDocument(file) ?: return
            if (end <= document.textLength && document.charsSequence.subSequence(start, end).toString() != text) {
                document.replaceString(start, end, text)
            }
            PsiManager.getInstance(file.project).psiAndDocumentInStep(file, document)
        }
    }
}
