package cysara.board

import java.awt.Component
import java.awt.Point

/** Show the pin menu for a pin. */
internal class PinMenuHandler(private val editor: BoardViewEditor) : (String, Component, Point) -> Unit {
    /**
     * Passes the pin, owner component and point straight to the editor.
     */
    override fun invoke(pin: String, owner: Component, at: Point) {
        editor.pinMenu(pin, owner, at)
    }
}
