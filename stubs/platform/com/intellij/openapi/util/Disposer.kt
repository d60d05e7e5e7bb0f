// Stand-in for the IntelliJ Platform: the tree of disposables; disposing a parent disposes its children first.
package com.intellij.openapi.util

import com.intellij.openapi.Disposable
import com.intellij.openapi.diagnostic.Logger
import java.util.IdentityHashMap

object Disposer {
    private val children = IdentityHashMap<Disposable, MutableList<Disposable>>()
    private val parents = IdentityHashMap<Disposable, Disposable>()
    private val disposed = java.util.Collections.newSetFromMap(java.util.WeakHashMap<Disposable, Boolean>())

    @JvmStatic
    fun register(parent: Disposable, child: Disposable) {
        // IntelliJ's Disposer throws when the parent is already disposed; this stub disposes the
        // child instead.
        val late = synchronized(this) {
            if (parent in disposed) true else {
                parents.remove(child)?.let { children[it]?.remove(child) }
                children.getOrPut(parent) { mutableListOf() }.add(child)
                parents[child] = parent
                false
            }
        }
        // A child registered under an already disposed parent is disposed at once.
        if (late) dispose(child)
    }

    @JvmStatic
    // An object of its own each time: a lambda without captures would be one shared instance.
    fun newDisposable(): Disposable = object : Disposable { override fun dispose() {} }

    @JvmStatic
    fun isDisposed(disposable: Disposable): Boolean = synchronized(this) { disposable in disposed }

    @JvmStatic
    fun dispose(disposable: Disposable) {
        val kids = synchronized(this) {
            if (!disposed.add(disposable)) return
            parents.remove(disposable)?.let { children[it]?.remove(disposable) }
            children.remove(disposable).orEmpty().reversed()
        }
        kids.forEach { dispose(it) }
        try {
            disposable.dispose()
        } catch (e: Throwable) {
            Logger.getInstance(Disposer::class.java).error("dispose failed: $disposable", e)
        }
    }
}
