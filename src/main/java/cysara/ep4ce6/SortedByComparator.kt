package cysara.ep4ce6

import java.util.LinkedHashMap

// Orders pairs by the value the map holds for them.
class SortedByComparator<T>(private val firstInlined: LinkedHashMap<Pair<*, *>, Int>) : Comparator<Pair<*, *>> {
    /**
     * Pairs missing from the map get null, which compareValues orders before any value.
     */
    override fun compare(a: Pair<*, *>, b: Pair<*, *>): Int = compareValues(firstInlined[a], firstInlined[b])
}
