// Stand-in for the IntelliJ Platform: one Document per text file, loaded from disk (UTF-8) and saved back.
// Documents are saved two seconds after their last change, on saveAllDocuments and when the host exits; an
// unchanged document whose file changed on disk is reloaded when asked for again.
package com.intellij.openapi.fileEditor

import com.intellij.idea.HostUi
import com.intellij.idea.PluginXml
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.WritingAccessProvider
import com.intellij.util.concurrency.AppExecutorUtil
import java.nio.file.Files
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

class FileDocumentManager private constructor() {
    private class Entry(val file: VirtualFile, val document: Document) {
        @Volatile var loadedStamp: Long = 0
        @Volatile var savedModification: Long = 0
        @Volatile var pendingSave: ScheduledFuture<*>? = null
    }

    private val entries = ConcurrentHashMap<String, Entry>()
    private val byDocument = ConcurrentHashMap<Document, Entry>()

    /** The document of a text file; null for folders, binary files and files that cannot be read. */
    fun getDocument(file: VirtualFile): Document? {
        if (file.isDirectory) return null
        entries[file.path]?.let { entry ->
            reloadIfChangedOnDisk(entry)
            return entry.document
        }
        val bytes = runCatching { file.contentsToByteArray() }.getOrNull() ?: return null
        // A file counts as binary when a zero byte appears among its first 8192 bytes, whereas the
        // IntelliJ Platform goes by the file's type.
        if (isBinary(bytes)) return null
        synchronized(this) {
            entries[file.path]?.let { return it.document }
            // Text is always decoded as UTF-8 and CRLF becomes LF, and saveDocument writes it back
            // as UTF-8 with LF; the IntelliJ Platform keeps each file's detected charset and line
            // separator when it saves.
            val document = Document(String(bytes, Charsets.UTF_8).replace("\r\n", "\n"))
            document.isWritable = file.isWritable
            val entry = Entry(file, document)
            entry.loadedStamp = diskStamp(file)
            entry.savedModification = document.modificationStamp
            document.addDocumentListener(object : DocumentListener {
                override fun documentChanged(event: DocumentEvent) = scheduleSave(entry)
            })
            entries[file.path] = entry
            byDocument[document] = entry
            return document
        }
    }

    fun getCachedDocument(file: VirtualFile): Document? = entries[file.path]?.document

    fun getFile(document: Document): VirtualFile? = byDocument[document]?.file

    fun isDocumentUnsaved(document: Document): Boolean =
        byDocument[document]?.let { it.savedModification != document.modificationStamp } ?: false

    fun saveDocument(document: Document) {
        val entry = byDocument[document] ?: return
        synchronized(entry) {
            entry.pendingSave?.cancel(false)
            if (entry.savedModification == document.modificationStamp) return
            val modification = document.modificationStamp
            try {
                Files.writeString(entry.file.toNioPath(), document.text)
                entry.savedModification = modification
                entry.loadedStamp = diskStamp(entry.file)
            } catch (e: Exception) {
                LOG.warn("cannot save ${entry.file.path}: ${e.message}")
            }
        }
    }

    fun saveAllDocuments() = byDocument.keys.forEach { saveDocument(it) }

    /**
     * Asks the writing access providers of [project] (plugin.xml: writingAccessProvider) whether the file of
     * [document] may be changed; a refusal is shown with the provider's message.
     */
    fun requestWriting(document: Document, project: Project?): Boolean {
        if (!document.isWritable) return false
        val file = getFile(document) ?: return true
        if (project == null) return true
        val refusing = PluginXml.extensions<WritingAccessProvider>("com.intellij.writingAccessProvider", project)
            .firstOrNull { it.requestWriting(listOf(file)).isNotEmpty() }
            ?: return true
        HostUi.status(project, refusing.getReadOnlyMessage())
        return false
    }

    private fun scheduleSave(entry: Entry) {
        entry.pendingSave?.cancel(false)
        entry.pendingSave = AppExecutorUtil.getAppScheduledExecutorService()
            .schedule({ saveDocument(entry.document) }, 2, TimeUnit.SECONDS)
    }

    private fun reloadIfChangedOnDisk(entry: Entry) {
        if (entry.savedModification != entry.document.modificationStamp) return
        val stamp = diskStamp(entry.file)
        if (stamp == entry.loadedStamp || !entry.file.isValid) return
        val text = runCatching { String(entry.file.contentsToByteArray(), Charsets.UTF_8).replace("\r\n", "\n") }.getOrNull() ?: return
        entry.loadedStamp = stamp
        entry.document.setText(text)
        entry.pendingSave?.cancel(false)
        entry.savedModification = entry.document.modificationStamp
    }

    private fun diskStamp(file: VirtualFile): Long =
        runCatching { Files.getLastModifiedTime(file.toNioPath()).toMillis() }.getOrDefault(0)

    private fun isBinary(bytes: ByteArray): Boolean = bytes.take(8192).any { it == 0.toByte() }

    companion object {
        private val LOG = Logger.getInstance(FileDocumentManager::class.java)
        private val instance = FileDocumentManager()

        @JvmStatic
        fun getInstance(): FileDocumentManager = instance
    }
}
