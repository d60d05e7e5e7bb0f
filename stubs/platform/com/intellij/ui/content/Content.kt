// Stand-in for the IntelliJ Platform: the contents of a tool window: components with a tab name each.
package com.intellij.ui.content

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.JComponent

class Content internal constructor(val component: JComponent, var displayName: String?, val isLockable: Boolean) : Disposable {
    /** Disposed when the content is removed or its tool window goes. */
    var disposer: Disposable? = null

    /** What is registered under the content goes with it. */
    override fun dispose() {}
}

class ContentFactory private constructor() {
    fun createContent(component: JComponent, displayName: String?, isLockable: Boolean): Content =
        Content(component, displayName, isLockable)

    companion object {
        private val instance = ContentFactory()

        @JvmStatic
        fun getInstance(): ContentFactory = instance
    }
}

class ContentManager internal constructor(private val changed: () -> Unit) : Disposable {
    private val list = CopyOnWriteArrayList<Content>()

    val contents: Array<Content> get() = list.toTypedArray()

    fun addContent(content: Content) {
        list += content
        Disposer.register(this, content)
        content.disposer?.let { Disposer.register(content, it) }
        changed()
    }

    fun removeContent(content: Content, dispose: Boolean): Boolean {
        val removed = list.remove(content)
        if (removed && dispose) Disposer.dispose(content)
        changed()
        return removed
    }

    override fun dispose() = list.clear()
}
