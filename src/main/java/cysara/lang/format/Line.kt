/*
 * Records one line's first and last index with mutable formatting flags; indent starts null.
 */
package cysara.lang.format

internal class Line(val first: Int, val last: Int) {
    var indent: Int? = null
    var commentOnly = false
    var multiline = false
    var directive = false
    var verbatim = false
    var inRange = true
}
