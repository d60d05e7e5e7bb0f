// Stand-in for the IntelliJ Platform: the editor providers that accept a file: the default text editor and
// the providers plugin.xml registers (com.intellij.fileEditorProvider); a HIDE_DEFAULT_EDITOR provider hides
// the text editor.
package com.intellij.openapi.fileEditor.ex

import com.intellij.idea.PluginXml
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.fileEditor.FileEditorPolicy
import com.intellij.openapi.fileEditor.FileEditorProvider
import com.intellij.openapi.fileEditor.impl.text.TextEditorProvider
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

class FileEditorProviderManager private constructor() {
    /** The providers that accept [file], in the order their editors are shown. */
    fun getProviderList(project: Project, file: VirtualFile): List<Provider> {
        val registered = PluginXml.extensions<FileEditorProvider>("com.intellij.fileEditorProvider")
            .filter { provider -> runCatching { provider.accept(project, file) }.onFailure { LOG.error("${provider.javaClass.name}.accept failed", it) }.getOrDefault(false) }
        val text = TextEditorProvider.getInstance().takeIf { p ->
            p.accept(project, file) && registered.none { it.getPolicy() == FileEditorPolicy.HIDE_DEFAULT_EDITOR }
        }
        val before = registered.filter { it.getPolicy() == FileEditorPolicy.PLACE_BEFORE_DEFAULT_EDITOR }
        return (before + listOfNotNull(text) + (registered - before.toSet())).map { Provider(it) }
    }

    /** A provider as listed here; [editorTypeId] reads its type id. */
    class Provider(val provider: FileEditorProvider) : FileEditorProvider by provider {
        @get:JvmName("editorTypeIdValue")
        val editorTypeId: String get() = provider.getEditorTypeId()
    }

    companion object {
        private val LOG = Logger.getInstance(FileEditorProviderManager::class.java)
        private val instance = FileEditorProviderManager()

        @JvmStatic
        fun getInstance(): FileEditorProviderManager = instance
    }
}
