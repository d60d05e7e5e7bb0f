/*
 * Integer set whose toList order is the slot order of its hash table, so callers get an order that
 * depends on the table layout rather than on insertion; sorted gives ascending order instead. add
 * probes slots until it finds the key or an empty slot, then grows the table through resize, which
 * reinserts every stored key without checking for duplicates.
 */
package cysara.ep4ce6

/**
 * Int set with CPython-style element order. Open addressing, perturb probe,
 * linear probe (LINEAR_PROBES=9), resize at 60% load, min size 8.
 */
class PyIntSet {
/**
 * -1 marks an empty slot, so -1 itself cannot be stored: add(-1) returns at the first empty slot
 * without inserting anything.
 */
private var table = IntArray(8) { -1 } // -1 = empty
private var fill = 0

fun add(k: Int) {
    val mask = table.size - 1
    var i = k and mask
    var perturb = k.toLong()
    while (true) {
        // The run of nine extra slots is checked only when it fits before the end of the table;
        // otherwise only slot i is checked.
        val probes = if (i + LINEAR_PROBES <= mask) LINEAR_PROBES else 0
        for (j in 0..probes) {
            val e = table[i + j]
            if (e == k) return
            if (e == -1) {
                table[i + j] = k; fill++
                if (fill.toLong() * 5 >= mask.toLong() * 3) resize(if (fill > 50000) fill * 2 else fill * 4)
                return
            }
        }
        perturb = perturb ushr 5
        i = ((i.toLong() * 5 + 1 + perturb) and mask.toLong()).toInt()
    }
}

private fun resize(minUsed: Int) {
    // The new size is the smallest power of two above minUsed, never below 8.
    var newSize = 8; while (newSize <= minUsed) newSize = newSize shl 1
    val old = table
    table = IntArray(newSize) { -1 }
    val mask = newSize - 1
    for (k in old) {
        if (k == -1) continue
        // insert without duplicate check
        var i = k and mask
        var perturb = k.toLong()
        probe@ while (true) {
            if (table[i] == -1) { table[i] = k; break }
            if (i + LINEAR_PROBES <= mask) for (j in 1..LINEAR_PROBES) if (table[i + j] == -1) { table[i + j] = k; break@probe }
            // if neither found, advance to the next probe position
            perturb = perturb ushr 5
            i = ((i.toLong() * 5 + 1 + perturb) and mask.toLong()).toInt()
        }
    }
}

fun toList(): List<Int> = table.filter { it != -1 }

fun sorted(): List<Int> = toList().sorted()

private companion object { const val LINEAR_PROBES = 9 }
}
