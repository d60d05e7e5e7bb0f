// Stand-in for the IntelliJ Platform: a list model over a mutable list of items.
package com.intellij.ui

import javax.swing.AbstractListModel

/**
 * Starts empty only, while the platform's class also has constructors that take the initial items.
 */
open class CollectionListModel<T>() : AbstractListModel<T>() {
    private val items = mutableListOf<T>()

    override fun getSize(): Int = items.size

    override fun getElementAt(index: Int): T = items[index]

    fun add(element: T) {
        items += element
        fireIntervalAdded(this, items.size - 1, items.size - 1)
    }

    fun add(elements: List<T>) {
        if (elements.isEmpty()) return
        val first = items.size
        items += elements
        fireIntervalAdded(this, first, items.size - 1)
    }

    fun remove(element: T) {
        val index = items.indexOf(element)
        if (index < 0) return
        items.removeAt(index)
        fireIntervalRemoved(this, index, index)
    }

    /** Replaces every item with [elements]. */
    fun replaceAll(elements: List<T>) {
        val old = items.size
        items.clear()
        if (old > 0) fireIntervalRemoved(this, 0, old - 1)
        items += elements
        if (items.isNotEmpty()) fireIntervalAdded(this, 0, items.size - 1)
    }
}
