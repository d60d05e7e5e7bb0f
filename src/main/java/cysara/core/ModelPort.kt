/*
 * Describes one model port; only widths from 1 through 64 count as supported.
 */
package cysara.core

data class ModelPort(
    val name: String,
    val direction: Direction,
    val width: Int
) {
    enum class Direction { IN, OUT, INOUT }

    val supported: Boolean get() = width in 1..64
}
