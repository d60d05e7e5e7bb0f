/*
 * Describes replacing the text from offset start to end with replacement.
 */
package cysara.core

data class TextEdit(val start: Int, val end: Int, val replacement: String)
