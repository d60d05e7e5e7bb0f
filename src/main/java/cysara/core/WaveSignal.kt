/*
 * Holds one signal's value changes, ordered by time, and answers time queries with a binary
 * search. valueAt and displayAt read the change that indexAt finds. edge scans outward from that
 * index for the next or previous qualifying transition.
 */
package cysara.core

import java.math.BigInteger

class WaveSignal(
    val name: String,
    val id: String,
    val width: Int,
    val changes: List<SignalChange>,
) {
    /** Index of the last change at or before [time]; -1 when none. */
    fun indexAt(time: Long): Int {
        var lo = 0
        var hi = changes.lastIndex
        var result = -1
        // Keeps the rightmost index whose time is at or before the query. For example, with change
        // times [0, 5, 10], time 7 gives 1 and time -1 gives -1.
        while (lo <= hi) {
            val mid = lo + (hi - lo) / 2
            if (changes[mid].time <= time) {
                result = mid
                lo = mid + 1
            } else {
                hi = mid - 1
            }
        }
        return result
    }

    fun valueAt(time: Long): String {
        val index = indexAt(time)
        // Before the first change the value is unknown and is reported as x.
        return if (index < 0) "x" else changes[index].value
    }

    /** Written form of the value: bits as-is, buses as 0x hex when binary. */
    fun displayAt(time: Long): String {
        val value = valueAt(time)
        if (width == 1) return value
        // Bus values holding anything other than 0 or 1, such as x, are returned unconverted.
        if (value.any { it != '0' && it != '1' }) return value
        return "0x${BigInteger(value, 2).toString(16).uppercase()}"
    }

    /** A change time strictly after/before [time] matching the wanted edge. */
    fun edge(
        time: Long,
        rising: Boolean,
        forward: Boolean,
    ): Long? {
        if (forward) {
            for (i in indexAt(time) + 1..changes.lastIndex) {
                if (changes[i].time > time && matches(rising, i)) return changes[i].time
            }
        } else {
            // Stops at index 1 because index 0 has no earlier change to compare with.
            for (i in indexAt(time) downTo 1) {
                if (changes[i].time < time && matches(rising, i)) return changes[i].time
            }
        }
        return null
    }

    private fun matches(
        rising: Boolean,
        i: Int,
    ): Boolean {
        // A repeated value is not an edge. Any other bus change counts as an edge, and a single
        // bit must land on 1 for rising or 0 for falling.
        if (i <= 0 || changes[i].value == changes[i - 1].value) return false
        if (width > 1) return true
        return changes[i].value == if (rising) "1" else "0"
    }

    override fun toString(): String = name
}
