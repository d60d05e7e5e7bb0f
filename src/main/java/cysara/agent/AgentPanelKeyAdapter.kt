package cysara.agent

import java.awt.event.KeyAdapter
import java.awt.event.KeyEvent

/** Keys in the input box: the command popup, image paste, mode cycle, and the submit shortcut. */
internal class AgentPanelKeyAdapter(private val panel: AgentPanel) : KeyAdapter() {
    override fun keyPressed(e: KeyEvent) {
        @Suppress("KotlinConstantConditions")
        val popup = panel.commandPopup?.takeIf { it.isVisible }
        when {
            // The visible popup gets the first look at every key; only when it declines do the
            // shortcuts below apply.
            popup != null && panel.commandKey(e) -> return  // the popup handled the key
            e.keyCode == KeyEvent.VK_ENTER && (e.isMetaDown || e.isControlDown) -> {
                e.consume()
                panel.submit()
            }

            // Shift+Tab steps through the mode list.
            e.keyCode == KeyEvent.VK_TAB && e.isShiftDown -> {
                e.consume()
                panel.cycleMode()
            }

            // Consumed only when an image was pasted, so a plain text paste still reaches the text
            // field.
            e.keyCode == KeyEvent.VK_V && (e.isMetaDown || e.isControlDown) && panel.pasteImage() ->
                e.consume()
        }
    }
}
