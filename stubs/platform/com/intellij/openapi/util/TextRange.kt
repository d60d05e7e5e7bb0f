// Stand-in for the IntelliJ Platform: a range of text offsets, start inclusive, end exclusive.
package com.intellij.openapi.util

open class TextRange(val startOffset: Int, val endOffset: Int) {
    init {
        require(startOffset <= endOffset) { "invalid range $startOffset..$endOffset" }
    }

    val length: Int get() = endOffset - startOffset

    val isEmpty: Boolean get() = startOffset >= endOffset

    fun contains(offset: Int): Boolean = offset in startOffset until endOffset

    fun containsOffset(offset: Int): Boolean = offset in startOffset..endOffset

    fun contains(range: TextRange): Boolean = startOffset <= range.startOffset && range.endOffset <= endOffset

    fun substring(text: String): String = text.substring(startOffset, endOffset)

    fun subSequence(text: CharSequence): CharSequence = text.subSequence(startOffset, endOffset)

    /** [original] with this range replaced by [replacement]. */
    fun replace(original: String, replacement: String): String =
        original.substring(0, startOffset) + replacement + original.substring(endOffset)

    fun shiftRight(delta: Int): TextRange = TextRange(startOffset + delta, endOffset + delta)

    /** The smallest range holding both this range and [other]. */
    fun union(other: TextRange): TextRange = TextRange(minOf(startOffset, other.startOffset), maxOf(endOffset, other.endOffset))

    fun grown(delta: Int): TextRange = TextRange(startOffset, endOffset + delta)

    override fun equals(other: Any?): Boolean =
        other is TextRange && other.startOffset == startOffset && other.endOffset == endOffset

    override fun hashCode(): Int = startOffset * 31 + endOffset

    override fun toString(): String = "($startOffset,$endOffset)"

    companion object {
        @JvmStatic
        fun create(startOffset: Int, endOffset: Int) = TextRange(startOffset, endOffset)

        @JvmStatic
        fun from(offset: Int, length: Int) = TextRange(offset, offset + length)
    }
}
