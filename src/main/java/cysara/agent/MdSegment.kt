/*
 * Models markdown as prose text or code blocks carrying language and closed flag.
 */
package cysara.agent

sealed class MdSegment {
    data class Prose(val markdown: String) : MdSegment()
    data class Code(val language: String, val code: String, val closed: Boolean) : MdSegment()
}
