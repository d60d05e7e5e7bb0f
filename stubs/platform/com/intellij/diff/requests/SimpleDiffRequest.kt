// Stand-in for the IntelliJ Platform: what a diff shows: a title and two titled sides.
package com.intellij.diff.requests

import com.intellij.diff.contents.DiffContent

abstract class DiffRequest {
    abstract val title: String?
}

class SimpleDiffRequest(
    override val title: String?,
    val content1: DiffContent,
    val content2: DiffContent,
    val title1: String?,
    val title2: String?,
) : DiffRequest()
