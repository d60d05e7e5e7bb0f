/*
 * Closes the text prompt as accepted when its field loses focus for good, passing its stored state
 * to promptClose with a trailing false argument.
 */
package cysara.blocks

import com.intellij.ui.components.JBTextField
import java.awt.event.FocusAdapter
import java.awt.event.FocusEvent
import kotlin.jvm.internal.Ref

/** Accepts the prompt when the field loses focus permanently. */
class PromptFocusAdapter(
    private val done: Ref.BooleanRef,
    private val field: JBTextField,
    private val canvas: BlockCanvas,
    private val original: String,
    private val commit: (String?) -> Unit,
) : FocusAdapter() {
    override fun focusLost(e: FocusEvent) {
        // Temporary losses, such as the window deactivating, are ignored so the prompt stays open.
        if (!e.isTemporary) promptClose(
            done = done, field = field, canvas = canvas, original = original,
            commit = commit, accepted = true, false,
        )
    }
}
