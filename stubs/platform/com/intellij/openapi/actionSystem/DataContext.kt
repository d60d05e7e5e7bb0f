// Stand-in for the IntelliJ Platform: what an action sees of where it was invoked (project, file, editor).
package com.intellij.openapi.actionSystem

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

fun interface DataContext {
    fun getData(dataId: String): Any?

    companion object {
        @JvmField
        val EMPTY_CONTEXT: DataContext = DataContext { null }
    }
}

class DataKey<T> private constructor(val name: String) {
    @Suppress("UNCHECKED_CAST")
    fun getData(context: DataContext): T? = context.getData(name) as T?

    companion object {
        // Each call makes a new key here, while the platform gives back one shared key per name.
        @JvmStatic
        fun <T> create(name: String): DataKey<T> = DataKey(name)
    }
}

object CommonDataKeys {
    @JvmField val PROJECT: DataKey<Project> = DataKey.create("project")
    @JvmField val VIRTUAL_FILE: DataKey<VirtualFile> = DataKey.create("virtualFile")
    @JvmField val EDITOR: DataKey<Editor> = DataKey.create("editor")
}
