package cysara.ep4ce6

/** Maps address a and bit b of a memory of the given width to its position in the M9K bit
 *  matrix (row, column) and returns the index 256 * column + row. */
object M9kLayout {
    fun index(depth: Int, width: Int, a: Int, b: Int): Int {
        val (r, c) = when {
            width > 18     -> a to b
            // Two addresses share a row here, each taking 18 columns; address 3, bit 5 gives row
            // 1, column 23.
            width > 9      -> (a / 2) to (18 * (a % 2) + b)
            width >= 8     -> (a / 4) to (9 * (a % 4) + b)
            width == 4     -> (a / 8) to (9 * ((a % 8) / 2) + 4 * (a % 2) + b)
            width == 2     -> (a / 16) to (9 * ((a % 16) / 4) + 2 * (a % 4) + b)
            else           -> (a / 32) to (9 * ((a % 32) / 8) + (a % 8))
        }
        // Rows occupy the low 256 of the index, so this assumes row stays below 256.
        return 256 * c + r
    }
}
