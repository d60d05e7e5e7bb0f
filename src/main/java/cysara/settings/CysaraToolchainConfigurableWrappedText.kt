/*
 * A text area sized to its parent's width, capped at 440 scaled pixels, reporting the height its
 * wrapped text needs.
 */
package cysara.settings

import com.intellij.ui.components.JBTextArea
import com.intellij.util.ui.JBUI
import java.awt.Dimension

private class CysaraToolchainConfigurableWrappedText(value: String) : JBTextArea(value) {
  override fun getPreferredSize(): Dimension {
    val maxWidth = JBUI.scale(440)
    val width = parent?.width?.takeIf { it > 0 }?.coerceAtMost(maxWidth) ?: maxWidth
    // A fixed width with a tall height lets the superclass measure the wrapped height at that
    // width.
    setSize(width, 10000)
    return Dimension(width, super.getPreferredSize().height)
  }
}
