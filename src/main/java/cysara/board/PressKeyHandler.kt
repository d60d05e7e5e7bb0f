package cysara.board

import cysara.core.LayoutComponent

/** Press a live-board key. */
internal class PressKeyHandler(private val editor: BoardViewEditor) : (LayoutComponent, Boolean, Boolean) -> Unit {
    /**
     * Forwards press or release and the latch flag to the editor unchanged.
     */
    override fun invoke(component: LayoutComponent, pressed: Boolean, latch: Boolean) {
        editor.pressKey(component, pressed, latch)
    }
}
