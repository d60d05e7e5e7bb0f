/*
 * Turns a plain refresh callback into a listener called on every document text change.
 */
package cysara.settings

import com.intellij.ui.DocumentAdapter
import javax.swing.event.DocumentEvent

private class CysaraToolchainConfigurableOnEdit(private val refresh: () -> Unit) : DocumentAdapter() {
  override fun textChanged(e: DocumentEvent) = refresh()
}
