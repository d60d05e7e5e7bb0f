/*
 * Turns seven-segment masks into display text, one glyph per mask.
 */
package cysara.core

object Seg7Text {
    private val glyphs: Map<Int, Char> = mapOf(
        0x3f to '0', 0x06 to '1', 0x5b to '2', 0x4f to '3', 0x66 to '4', 0x6d to '5', 0x7d to '6',
        0x07 to '7', 0x27 to '7', 0x7f to '8', 0x6f to '9', 0x67 to '9',
        0x77 to 'A', 0x7c to 'b', 0x39 to 'C', 0x58 to 'c', 0x5e to 'd', 0x79 to 'E', 0x71 to 'F',
        0x3d to 'G', 0x76 to 'H', 0x74 to 'h', 0x30 to 'I', 0x1e to 'J', 0x38 to 'L', 0x54 to 'n',
        0x5c to 'o', 0x73 to 'P', 0x50 to 'r', 0x78 to 't', 0x3e to 'U', 0x1c to 'u', 0x6e to 'y',
        0x40 to '-', 0x08 to '_', 0x00 to ' '
    )

    /**
     * The low seven bits pick a glyph from the table, and any pattern not listed becomes '?'. Bit
     * 7 appends a "." so 0x80 gives " ." because 0x00 maps to a space.
     */
    fun digit(mask: Int): String = "${glyphs[mask and 0b1111111] ?: '?'}${if (mask and 0b10000000 != 0) "." else ""}"

    fun text(masks: IntArray): String = masks.joinToString("") { digit(it) }
}
