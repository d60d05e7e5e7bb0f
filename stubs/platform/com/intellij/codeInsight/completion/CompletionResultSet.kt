// Stand-in for the IntelliJ Platform: takes the items of one completion, keeping those that match the prefix.
package com.intellij.codeInsight.completion

import com.intellij.codeInsight.lookup.LookupElement

class CompletionResultSet internal constructor(
    private val sink: Sink,
    val prefixMatcher: PrefixMatcher,
) {
    /** The items of one completion, shared by all result sets derived from the first one. */
    class Sink {
        val items = ArrayList<LookupElement>()
        /** The prefix each item completes (that of the result set it was added to). */
        val prefixes = java.util.IdentityHashMap<LookupElement, String>()
        var stopped = false
    }

    constructor(prefix: String) : this(Sink(), PrefixMatcher(prefix, true))

    val items: List<LookupElement> get() = sink.items

    /** The text before the caret that [item] replaces. */
    fun prefixOf(item: LookupElement): String = sink.prefixes[item] ?: prefixMatcher.prefix

    fun addElement(element: LookupElement) {
        if (element.allLookupStrings.any { prefixMatcher.prefixMatches(it) }) {
            sink.items += element
            sink.prefixes[element] = prefixMatcher.prefix
        }
    }

    fun withPrefixMatcher(prefix: String): CompletionResultSet = CompletionResultSet(sink, PrefixMatcher(prefix, prefixMatcher.caseSensitive))

    fun caseInsensitive(): CompletionResultSet = CompletionResultSet(sink, PrefixMatcher(prefixMatcher.prefix, false))

    fun stopHere() {
        sink.stopped = true
    }

    fun isStopped(): Boolean = sink.stopped
}

class PrefixMatcher(val prefix: String, val caseSensitive: Boolean) {
    fun prefixMatches(name: String): Boolean = name.startsWith(prefix, ignoreCase = !caseSensitive)
}
