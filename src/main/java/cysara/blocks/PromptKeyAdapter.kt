/*
 * Closes the text prompt as not accepted on Escape, handing promptClose the done flag, field,
 * canvas, original text and commit callback it was built with.
 */
package cysara.blocks

import com.intellij.ui.components.JBTextField
import java.awt.event.KeyAdapter
import java.awt.event.KeyEvent
import kotlin.jvm.internal.Ref

/** Cancels the prompt when Escape is pressed. */
class PromptKeyAdapter(
    private val done: Ref.BooleanRef,
    private val field: JBTextField,
    private val canvas: BlockCanvas,
    private val original: String,
    private val commit: (String?) -> Unit,
) : KeyAdapter() {
    override fun keyPressed(e: KeyEvent) {
        if (e.keyCode == KeyEvent.VK_ESCAPE) {
            // Consuming the event keeps Escape from reaching other key listeners.
            e.consume()
            promptClose(
                done = done, field = field, canvas = canvas, original = original,
                commit = commit, accepted = false,
            )
        }
    }
}
