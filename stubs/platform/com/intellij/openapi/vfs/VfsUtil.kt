// Stand-in for the IntelliJ Platform: VirtualFile helpers.
package com.intellij.openapi.vfs

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.ex.ProjectManagerEx
import com.intellij.openapi.vfs.newvfs.events.VFileContentChangeEvent
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import kotlin.io.path.isRegularFile
import kotlin.streams.toList

object VfsUtil {
    /** The modification time each refreshed file had when a refresh last saw it. */
    private val seen = ConcurrentHashMap<Path, Long>()

    /**
     * The stand-in's files read the disk each time, so there is no cache to drop: a refresh reports the
     * [files] (with [recursive], the files under them) whose modification time is new to it to the
     * VFS_CHANGES listeners, on the Swing event thread.
     */
    @JvmStatic
    fun markDirtyAndRefresh(async: Boolean, recursive: Boolean, reloadChildren: Boolean, vararg files: VirtualFile?) {
        val paths = files.filterNotNull().map { it.toNioPath() }.flatMap { root ->
            if (recursive && Files.isDirectory(root)) Files.walk(root).use { it.filter { p -> p.isRegularFile() }.toList() } else listOf(root)
        }.filter { it.isRegularFile() }
        val changed = paths.filter { path ->
            val modified = Files.getLastModifiedTime(path).toMillis()
            seen.put(path, modified) != modified
        }.mapNotNull { LocalFileSystem.getInstance().findFileByNioFile(it) }.map { VFileContentChangeEvent(it) }
        if (changed.isEmpty()) return
        val app = ApplicationManager.getApplication()
        // Listeners run later even when async is false, while IntelliJ's synchronous refresh
        // finishes before returning.
        app.invokeLater {
            app.messageBus.syncPublisher(VirtualFileManager.VFS_CHANGES).after(changed)
            ProjectManagerEx.getInstanceEx().openProjects.forEach { it.messageBus.syncPublisher(VirtualFileManager.VFS_CHANGES).after(changed) }
        }
    }

    /** The folder at [directoryPath], made with its parents when missing; null when it cannot be made. */
    @JvmStatic
    fun createDirectoryIfMissing(directoryPath: String): VirtualFile? = runCatching {
        LocalFileSystem.getInstance().findFileByNioFile(Files.createDirectories(java.nio.file.Paths.get(directoryPath)))
    }.getOrNull()

    /** The file's text, read as UTF-8. */
    @JvmStatic
    fun loadText(file: VirtualFile): String = String(file.contentsToByteArray(), Charsets.UTF_8)

    /** Writes [text] to the file, as UTF-8. */
    @JvmStatic
    fun saveText(file: VirtualFile, text: String) {
        Files.writeString(file.toNioPath(), text)
    }
}
