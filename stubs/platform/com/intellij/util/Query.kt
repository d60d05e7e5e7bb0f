// Stand-in for the IntelliJ Platform: the results of a search, produced as they are asked for.
package com.intellij.util

fun interface Query<T> {
    /** Gives each result to [consumer] until it returns false; false when stopped early. */
    fun forEach(consumer: Processor<in T>): Boolean

    fun findFirst(): T? {
        var first: T? = null
        forEach { first = it; false }
        return first
    }

    fun findAll(): Collection<T> {
        val all = ArrayList<T>()
        forEach { all.add(it); true }
        return all
    }

}
