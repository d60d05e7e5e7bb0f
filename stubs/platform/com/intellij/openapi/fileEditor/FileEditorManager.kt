// Stand-in for the IntelliJ Platform: a project's editor area: one tab per open file, holding the editors of
// the providers that accept it (several editors get tabs of their own at the bottom).
package com.intellij.openapi.fileEditor

import com.intellij.ide.FileIconProvider
import com.intellij.idea.HostUi.onEdt
import com.intellij.idea.PluginXml
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.fileEditor.impl.EditorTabTitleProvider
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.ex.FileEditorProviderManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.VirtualFile
import javax.swing.Icon
import javax.swing.JComponent
import javax.swing.JTabbedPane

class FileEditorManager private constructor(val project: Project) {
    private class Opened(val file: VirtualFile, val editors: List<FileEditor>, val component: JComponent)

    private val opened = mutableListOf<Opened>()

    /** The editor area, placed in the project's window by the launcher. */
    val component: JTabbedPane = JTabbedPane(JTabbedPane.TOP, JTabbedPane.SCROLL_TAB_LAYOUT)

    val openFiles: Array<VirtualFile> get() = onEdt { opened.map { it.file }.toTypedArray() }

    val selectedFiles: Array<VirtualFile>
        get() = onEdt { selected()?.let { arrayOf(it.file) } ?: emptyArray() }

    /** The text editor of the selected tab, if it shows one. */
    val selectedTextEditor: Editor?
        get() = onEdt { selected()?.editors?.filterIsInstance<TextEditor>()?.firstOrNull()?.editor }

    val allEditors: Array<FileEditor> get() = onEdt { opened.flatMap { it.editors }.toTypedArray() }

    fun isFileOpen(file: VirtualFile): Boolean = onEdt { opened.any { it.file == file } }

    fun getAllEditors(file: VirtualFile): Array<FileEditor> =
        onEdt { opened.firstOrNull { it.file == file }?.editors?.toTypedArray() ?: emptyArray() }

    /** Opens [file] (or selects its tab) with the editors of every provider that accepts it. */
    fun openFile(file: VirtualFile, focusEditor: Boolean): Array<FileEditor> = onEdt {
        opened.firstOrNull { it.file == file }?.let { existing ->
            component.selectedComponent = existing.component
            if (focusEditor) focus(existing.editors)
            return@onEdt existing.editors.toTypedArray()
        }
        val editors = FileEditorProviderManager.getInstance().getProviderList(project, file).mapNotNull { provider ->
            try {
                provider.createEditor(project, file)
            } catch (e: Throwable) {
                LOG.error("${provider.provider.javaClass.name} could not open ${file.path}", e)
                null
            }
        }
        if (editors.isEmpty()) {
            LOG.info("no editor accepts ${file.path}")
            return@onEdt emptyArray()
        }
        val content: JComponent = if (editors.size == 1) editors[0].getComponent() else
            JTabbedPane(JTabbedPane.BOTTOM).apply { editors.forEach { addTab(it.getName(), it.getComponent()) } }
        val entry = Opened(file, editors, content)
        opened += entry
        // With no fileIconProvider icon the tab has none; the platform falls back to the file
        // type's icon.
        component.addTab(tabTitle(file), tabIcon(file), content, file.path)
        component.selectedComponent = content
        if (focusEditor) focus(editors)
        project.messageBus.syncPublisher(FileEditorManagerListener.FILE_EDITOR_MANAGER).fileOpened(this, file)
        editors.toTypedArray()
    }

    fun closeFile(file: VirtualFile) = onEdt {
        val entry = opened.firstOrNull { it.file == file } ?: return@onEdt
        opened -= entry
        component.remove(entry.component)
        entry.editors.forEach { Disposer.dispose(it) }
        project.messageBus.syncPublisher(FileEditorManagerListener.FILE_EDITOR_MANAGER).fileClosed(this, file)
    }

    /** Shows the file's tab with the title and icon the providers give now. */
    fun updateFilePresentation(file: VirtualFile) = onEdt {
        val entry = opened.firstOrNull { it.file == file } ?: return@onEdt
        val index = component.indexOfComponent(entry.component).takeIf { it >= 0 } ?: return@onEdt
        component.setTitleAt(index, tabTitle(file))
        component.setIconAt(index, tabIcon(file))
    }

    /** The first title an editorTabTitleProvider gives, else the file name. */
    private fun tabTitle(file: VirtualFile): String =
        PluginXml.extensions<EditorTabTitleProvider>("com.intellij.editorTabTitleProvider")
            .firstNotNullOfOrNull { runCatching { it.getEditorTabTitle(project, file) }.getOrNull() } ?: file.name

    /** The first icon a fileIconProvider gives, if any. */
    private fun tabIcon(file: VirtualFile): Icon? =
        PluginXml.extensions<FileIconProvider>("com.intellij.fileIconProvider")
            .firstNotNullOfOrNull { runCatching { it.getIcon(file, 0, project) }.getOrNull() }

    private fun selected(): Opened? = opened.firstOrNull { it.component === component.selectedComponent }

    private fun focus(editors: List<FileEditor>) {
        editors.firstNotNullOfOrNull { it.getPreferredFocusedComponent() }?.requestFocusInWindow()
    }

    companion object {
        private val LOG = Logger.getInstance(FileEditorManager::class.java)

        @JvmStatic
        fun getInstance(project: Project): FileEditorManager =
            project.hostComponent("FileEditorManager") { FileEditorManager(project) }
    }
}
