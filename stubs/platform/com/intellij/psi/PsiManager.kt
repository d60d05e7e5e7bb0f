// Stand-in for the IntelliJ Platform: the PSI of a project's files. A file is parsed from its document (or its
// disk content) on first use and parsed again once the document has changed.
package com.intellij.psi

import com.intellij.lang.LanguageExtensions
import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.fileTypes.FileTypeManager
import com.intellij.openapi.fileTypes.LanguageFileType
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.impl.PsiDirectoryImpl
import com.intellij.psi.impl.PsiFileImpl
import com.intellij.psi.impl.PsiPlainTextFileImpl

class PsiManager private constructor(val project: Project) {
    private class Entry(val file: PsiFile, var stamp: Long, val document: Document?)

    private val files = HashMap<String, Entry>()

    fun findFile(file: VirtualFile): PsiFile? {
        if (file.isDirectory || !file.isValid) return null
        val document = FileDocumentManager.getInstance().getDocument(file)
        synchronized(files) {
            val entry = files[file.path]
            val stamp = document?.modificationStamp ?: -1
            if (entry != null && entry.document === document && entry.stamp == stamp && (document != null || entry.file.isValid)) {
                return entry.file
            }
            // Disk content is read as UTF-8 whatever the file's charset, unlike the platform.
            val text: CharSequence = document?.immutableCharSequence ?: String(file.contentsToByteArray(), Charsets.UTF_8)
            // A document change yields a new PsiFile and invalidates the old one; the platform
            // reparses one PsiFile in place.
            val psi = createFile(file, file.name, FileTypeManager.getInstance().getFileTypeByFileName(file.name), text)
            (entry?.file as? PsiFileImpl)?.invalidate()
            files[file.path] = Entry(psi, stamp, document)
            return psi
        }
    }

    /**
     * A new PsiDirectoryImpl comes on each call, where the platform hands back one cached
     * PsiDirectory per folder.
     */
    fun findDirectory(file: VirtualFile): PsiDirectory? =
        if (file.isDirectory && file.isValid) PsiDirectoryImpl(this, file) else null

    /** The file's PSI was changed and its document follows: both are in step again. */
    internal fun psiAndDocumentInStep(file: PsiFile, document: Document) {
        val virtualFile = file.virtualFile ?: return
        synchronized(files) {
            val entry = files[virtualFile.path]
            if (entry != null && entry.file === file) entry.stamp = document.modificationStamp
        }
    }

    internal fun createFile(virtualFile: VirtualFile?, name: String, fileType: FileType, text: CharSequence): PsiFile {
        val definition = (fileType as? LanguageFileType)?.language?.let { LanguageExtensions.parserDefinition(it) }
        val viewProvider = FileViewProvider(this, virtualFile, name, fileType, text, definition)
        return definition?.createFile(viewProvider) ?: PsiPlainTextFileImpl(viewProvider)
    }

    companion object {
        private val instances = java.util.WeakHashMap<Project, PsiManager>()

        @JvmStatic
        fun getInstance(project: Project): PsiManager = synchronized(instances) {
            instances.getOrPut(project) { PsiManager(project) }
        }
    }
}
