package cysara.board

import java.awt.Component
import java.awt.Point

/** Show the pin menu for a signal. */
internal class PinMenuHandler(private val editor: BoardViewEditor) : (String, Component, Point) -> Unit {
    /**
     * Passes the signal name, owner component and point straight to the editor.
     */
    override fun invoke(name: String, owner: Component, at: Point) {
        editor.pinMenu(name, owner, at)
    }
}
