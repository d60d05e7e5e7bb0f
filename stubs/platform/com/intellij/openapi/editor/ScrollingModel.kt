// Stand-in for the IntelliJ Platform: scrolls an editor's view.
package com.intellij.openapi.editor

interface ScrollingModel {
    /** Scrolls so that the caret shows. */
    fun scrollToCaret(scrollType: ScrollType)
}

/** Stand-in for the IntelliJ Platform: where a scroll puts its target. */
enum class ScrollType { RELATIVE, CENTER, MAKE_VISIBLE, CENTER_UP, CENTER_DOWN }
