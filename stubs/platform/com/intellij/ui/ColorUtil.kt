// Stand-in for the IntelliJ Platform: colour helpers.
package com.intellij.ui

import java.awt.Color

object ColorUtil {
    /** The colour as #rrggbb. */
    @JvmStatic
    fun toHtmlColor(color: Color): String = String.format("#%02x%02x%02x", color.red, color.green, color.blue)
}
