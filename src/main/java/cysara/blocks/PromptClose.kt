package cysara.blocks

import com.intellij.ui.components.JBTextField
import kotlin.jvm.internal.Ref

/**
 * Closes an inline prompt once: [done] is shared by every way out (Enter, Escape, focus loss), so
 * only the first one acts. The field leaves [canvas]; when [accepted], a changed value goes to
 * [commit], otherwise [commit] gets null. A field already taken off the canvas was cancelled and
 * commits nothing. Focus returns to the canvas unless [refocus] is false.
 */
internal fun promptClose(
    done: Ref.BooleanRef,
    field: JBTextField,
    canvas: BlockCanvas,
    original: String,
    commit: (String?) -> Unit,
    accepted: Boolean,
    refocus: Boolean = true,
) {
    // An exit that finds the prompt already closed, or the field already off the canvas, does
    // nothing.
    if (done.element || field.parent !== canvas) return
    // Set before the field is removed, so that another exit fired during the removal (a focus
    // loss) finds it set and returns.
    done.element = true
    canvas.remove(field)
    canvas.repaint()
    if (refocus) canvas.requestFocusInWindow()
    commit(field.text.takeIf { accepted && it != original })
}
