/*
 * Keeps at most one published LiveBoard per program file, keyed by its absolute normalized path,
 * and tells subscribers whenever a board is published or removed. getOrStart builds a board on an
 * InteractiveSimulator under a per-key lock. A board's own listener drops it from the map once it
 * stops running, stop closes one explicitly, and dispose closes them all with the project. show
 * opens the file and makes its board view split visible.
 */
package cysara.board

import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.TextEditorWithPreview
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.LocalFileSystem

import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

import cysara.core.BoardLayout
import cysara.core.BoardMapping
import cysara.core.Cancellation
import cysara.core.DefaultProcessRunner
import cysara.core.InteractiveSimulator
import cysara.core.LiveBinding
import cysara.core.LiveBoard
import cysara.core.ProjectContext
import cysara.settings.CysaraToolSettings

/**
 * Live boards, one per program file, closed with the project.
 */
@Service(Service.Level.PROJECT)
class LiveBoards(private val project: Project) : Disposable {

    /**
     * get and getOrStart filter entries on running, so a stopped board still in the map counts as
     * absent.
     */
    private val boards = ConcurrentHashMap<String, LiveBoard>()
    /**
     * Lock objects are created per key on first use and are never removed from this map.
     */
    private val locks = ConcurrentHashMap<String, Any>()

    /** A board appeared/disappeared under this key. */
    private val listeners = CopyOnWriteArrayList<(String, LiveBoard?) -> Unit>()
    /**
     * The listener is removed when parent is disposed; the copy-on-write list lets fire iterate
     * while listeners are added or removed.
     */
    fun subscribe(parent: Disposable, listener: (String, LiveBoard?) -> Unit) {
        listeners.add(listener)
        Disposer.register(parent) { listeners.remove(listener) }
    }

    fun get(qsf: Path): LiveBoard? = boards[key(qsf)]?.takeIf(LiveBoard::running)

    /** Attach to the running board for this program file, or start it. */
    fun getOrStart(context: ProjectContext, layout: BoardLayout, qsf: Path,
                   mapping: BoardMapping, output: (String) -> Unit, cancellation: Cancellation): LiveBoard {
        val key = key(qsf)
        // per-file lock so concurrent calls attach instead of starting twice
        return synchronized(locks.computeIfAbsent(key) { Any() }) {
            // This return leaves getOrStart itself and hands back the existing running board
            // without starting a simulator.
            boards[key]?.takeIf(LiveBoard::running)?.let { return it }
            val live = LiveBoard(
                layout, mapping,
                InteractiveSimulator.start(
                    context, DefaultProcessRunner(),
                    CysaraToolSettings.getInstance().locator(),
                    output, cancellation,
                    { LiveBinding(mapping, it).chain() },
                    { LiveBoard.clockFor(layout, mapping, it) },
                ),
            )
            // remove(key, it) drops the entry only while it still maps to this board, so an older
            // board that stops after a newer one was stored leaves the newer one in place.
            live.listeners.add { if (!it.running) { boards.remove(key, it); fire(key, null) } }
            // The board is put in the map before start runs, and subscribers are told only after
            // start returns.
            boards[key] = live
            live.start()
            fire(key, live)
            live
        }
    }

    /**
     * Removes the entry whether or not it is running, closes it and fires null; an unknown path
     * does nothing.
     */
    fun stop(qsf: Path) {
        boards.remove(key(qsf))?.let {
            it.close()
            fire(key(qsf), null)
        }
    }

    private fun fire(key: String, board: LiveBoard?) { for (l in listeners) l(key, board) }

    /**
     * Closes every board but does not notify listeners.
     */
    override fun dispose() {
        boards.values.forEach(LiveBoard::close)
        boards.clear()
    }

    companion object {
        fun getInstance(project: Project): LiveBoards = project.getService(LiveBoards::class.java)

        /**
         * For example, /p/a/../b.qsf and /p/b.qsf both give the key /p/b.qsf; a relative path is
         * first resolved against the working directory.
         */
        fun key(qsf: Path): String = qsf.toAbsolutePath().normalize().toString()

        /**
         * Open the program file and make sure its board view split is
         * visible. Must run on the EDT.
         */
        fun show(project: Project, qsf: Path) {
            ApplicationManager.getApplication().assertIsDispatchThread()
            // Returns without effect if the file is not found or none of the opened editors is a
            // split whose preview is a BoardViewEditor.
            val vf = LocalFileSystem.getInstance().refreshAndFindFileByNioFile(qsf) ?: return
            val editors = FileEditorManager.getInstance(project).openFile(vf, /* focusEditor = */ false)
            val preview = editors.filterIsInstance<TextEditorWithPreview>()
                .firstOrNull { it.previewEditor is BoardViewEditor } ?: return
            // if the split shows only the text, bring the preview back
            if (preview.layout == TextEditorWithPreview.Layout.SHOW_EDITOR) {
                preview.layout = TextEditorWithPreview.Layout.SHOW_EDITOR_AND_PREVIEW
            }
        }
    }
}
