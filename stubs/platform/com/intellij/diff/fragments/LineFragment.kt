// Stand-in for the IntelliJ Platform: a changed run of lines: [startLine1, endLine1) of the first text became
// [startLine2, endLine2) of the second.
package com.intellij.diff.fragments

data class LineFragment(val startLine1: Int, val endLine1: Int, val startLine2: Int, val endLine2: Int)
