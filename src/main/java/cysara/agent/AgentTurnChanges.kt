/*
 * Remembers each file's text from before its first change in a turn and writes it back. record and
 * recordCurrent fill one synchronized, insertion-ordered map where null means no file; take drains
 * it, keeping paths whose text now differs; revert restores those inside one named write command.
 */
package cysara.agent

import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VfsUtil
import kotlin.io.path.name
import cysara.CysaraBundle
import java.nio.file.Paths

/**
 * Caches original file text within a turn and undoes the turn's edits in a single
 * undoable write-command.
 */
class AgentTurnChanges {

    private val before = linkedMapOf<String, String?>()

    /**
     * putIfAbsent keeps the first original per path and returns the one already stored, or null
     * when none was.
     */
    fun record(path: String, original: String?): String? =
        synchronized(before) { before.putIfAbsent(path, original) }

    /** Capture [path] before the first touch in this turn; no-op if it is already recorded. */
    fun recordCurrent(path: String) {
        // Avoids rereading an already recorded file; if another thread records between the two
        // locks, putIfAbsent still keeps the first value.
        if (synchronized(before) { before.containsKey(path) }) return
        record(path, current(path))
    }

    fun clear() { synchronized(before) { before.clear() } }

    fun take(): Map<String, String?> {
        // Copy and clear share one lock and file reads happen outside it, so a file edited back to
        // its original text is dropped from the result.
        val entries = synchronized(before) { LinkedHashMap(before).also { before.clear() } }
        return entries.filter { (path, old) -> current(path) != old }
    }

    companion object {
        fun current(path: String): String? {
            // Refreshing first picks up changes made outside the IDE; an open document's text wins
            // over disk so unsaved edits count.
            val file = LocalFileSystem.getInstance().refreshAndFindFileByPath(path) ?: return null
            if (file.isDirectory) return null
            FileDocumentManager.getInstance().getDocument(file)?.let { return it.text }
            return runCatching { VfsUtil.loadText(file) }.getOrNull()
        }

        fun revert(project: Project, before: Map<String, String?>) {
            val lfs = LocalFileSystem.getInstance()
            val files = before.keys.associateWith { lfs.refreshAndFindFileByPath(it) }
            WriteCommandAction.writeCommandAction(project)
                .withName(CysaraBundle.message("agent.changes.revert.command"))
                .run<RuntimeException> {
                    for ((path, old) in before) {
                        var file = files[path]
                        // A null original means the file did not exist, so it is deleted.
                        if (old == null) {
                            file?.delete(this)
                            continue
                        }
                        if (file == null) {
                            val p = Paths.get(path)
                            // The entry is skipped if the parent directory cannot be created.
                            val dir = VfsUtil.createDirectoryIfMissing(p.parent.toString()) ?: continue
                            file = dir.createChildData(this, Paths.get(path).name)
                        }
                        val vf = file
                        val fdm = FileDocumentManager.getInstance()
                        val doc = fdm.getDocument(vf)
                        if (doc == null) {
                            VfsUtil.saveText(vf, old)
                        } else {
                            // Documents hold only \n separators, so CRLF is converted before
                            // setText.
                            doc.setText(old.replace("\r\n", "\n"))
                            fdm.saveDocument(doc)
                        }
                    }
                }
        }
    }
}
