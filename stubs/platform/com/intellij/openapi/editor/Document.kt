// Stand-in for the IntelliJ Platform: text with change listeners. FileDocumentManager loads and saves it.
package com.intellij.openapi.editor

import com.intellij.openapi.Disposable
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.UserDataHolderBase
import java.util.concurrent.CopyOnWriteArrayList

open class Document(initialText: CharSequence = "") : UserDataHolderBase() {
    @Volatile
    private var chars: String = initialText.toString()
    private val listeners = CopyOnWriteArrayList<DocumentListener>()

    /** Grows by one with every change. */
    @Volatile
    var modificationStamp: Long = 0
        private set

    var isWritable: Boolean = true

    val text: String get() = chars
    val charsSequence: CharSequence get() = chars
    val immutableCharSequence: CharSequence get() = chars
    val textLength: Int get() = chars.length

    fun getText(range: com.intellij.openapi.util.TextRange): String = chars.substring(range.startOffset, range.endOffset)

    val lineCount: Int get() = if (chars.isEmpty()) 1 else chars.count { it == '\n' } + 1

    fun getLineNumber(offset: Int): Int {
        require(offset in 0..chars.length) { "offset $offset outside 0..${chars.length}" }
        var line = 0
        for (i in 0 until offset) if (chars[i] == '\n') line++
        return line
    }

    fun getLineStartOffset(line: Int): Int {
        if (line == 0) return 0
        var seen = 0
        chars.forEachIndexed { i, c -> if (c == '\n' && ++seen == line) return i + 1 }
        throw IndexOutOfBoundsException("line $line of $lineCount")
    }

    fun getLineEndOffset(line: Int): Int =
        chars.indexOf('\n', getLineStartOffset(line)).let { if (it < 0) chars.length else it }

    fun setText(text: CharSequence) = replaceString(0, chars.length, text)

    fun insertString(offset: Int, s: CharSequence) = replaceString(offset, offset, s)

    fun deleteString(startOffset: Int, endOffset: Int) = replaceString(startOffset, endOffset, "")

    /**
     * Changes go through even when isWritable is false and outside any write action, whereas the
     * IntelliJ Platform's document throws on a read-only document and asserts write access.
     */
    fun replaceString(startOffset: Int, endOffset: Int, s: CharSequence) {
        val event = synchronized(this) {
            require(startOffset in 0..endOffset && endOffset <= chars.length) { "range $startOffset..$endOffset outside 0..${chars.length}" }
            val old = chars.substring(startOffset, endOffset)
            if (old == s.toString()) return
            DocumentEvent(this, startOffset, old, s.toString())
        }
        listeners.forEach { safely { it.beforeDocumentChange(event) } }
        synchronized(this) {
            chars = chars.substring(0, startOffset) + s + chars.substring(endOffset)
            modificationStamp++
        }
        listeners.forEach { safely { it.documentChanged(event) } }
    }

    fun addDocumentListener(listener: DocumentListener) {
        listeners += listener
    }

    /** Listens until [parentDisposable] is disposed. */
    fun addDocumentListener(listener: DocumentListener, parentDisposable: Disposable) {
        listeners += listener
        Disposer.register(parentDisposable) { listeners -= listener }
    }

    private inline fun safely(action: () -> Unit) {
        try {
            action()
        } catch (e: Throwable) {
            LOG.error("document listener failed", e)
        }
    }

    private companion object {
        val LOG = Logger.getInstance(Document::class.java)
    }
}
