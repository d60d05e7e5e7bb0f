// Stand-in for the IntelliJ Platform: makes PSI from text that is not a file of the project.
package com.intellij.psi

import com.intellij.lang.Language
import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.fileTypes.FileTypeManager
import com.intellij.openapi.fileTypes.LanguageFileType
import com.intellij.openapi.project.Project

class PsiFileFactory private constructor(private val project: Project) {
    fun createFileFromText(name: String, fileType: FileType, text: CharSequence): PsiFile =
        PsiManager.getInstance(project).createFile(null, name, fileType, text)

    /**
     * Parses by a registered file type of the language, else by the name's; the platform uses the
     * language's own parser.
     */
    fun createFileFromText(name: String, language: Language, text: CharSequence): PsiFile {
        val type = FileTypeManager.getInstance().registeredFileTypes
            .firstOrNull { (it as? LanguageFileType)?.language == language }
            ?: FileTypeManager.getInstance().getFileTypeByFileName(name)
        return createFileFromText(name, type, text)
    }

    fun createFileFromText(text: CharSequence, original: PsiFile): PsiFile =
        createFileFromText(original.name, original.fileType, text)

    companion object {
        private val instances = java.util.WeakHashMap<Project, PsiFileFactory>()

        @JvmStatic
        fun getInstance(project: Project): PsiFileFactory = synchronized(instances) {
            instances.getOrPut(project) { PsiFileFactory(project) }
        }
    }
}
