/*
 * Immutable pair of a source label and a path string, compared by value.
 */
package cysara.core

data class ToolCandidate(val source: String, val path: String)
