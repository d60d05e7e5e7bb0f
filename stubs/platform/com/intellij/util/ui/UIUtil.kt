// Stand-in for the IntelliJ Platform: Swing helpers and theme colours.
package com.intellij.util.ui

import java.awt.Color
import java.awt.Component
import java.awt.Container
import javax.swing.UIManager

object UIUtil {
    /** Enables or disables [component], and with [recursively] everything inside it. */
    @JvmStatic
    fun setEnabled(component: Component, enabled: Boolean, recursively: Boolean) {
        component.isEnabled = enabled
        if (recursively && component is Container) component.components.forEach { setEnabled(it, enabled, true) }
    }

    /**
     * These two colours are fixed, whereas the platform's follow the current theme.
     */
    @JvmStatic fun getBoundsColor(): Color = Color(0xC4, 0xC4, 0xC4)

    @JvmStatic fun getContextHelpForeground(): Color = Color(0x78, 0x78, 0x78)

    @JvmStatic fun getLabelFont(): java.awt.Font = UIManager.getFont("Label.font") ?: java.awt.Font(java.awt.Font.DIALOG, java.awt.Font.PLAIN, 13)

    @JvmStatic fun getLabelForeground(): Color = UIManager.getColor("Label.foreground") ?: Color.BLACK

    @JvmStatic fun getPanelBackground(): Color = UIManager.getColor("Panel.background") ?: Color(0xF2, 0xF2, 0xF2)

    @JvmStatic
    fun getListSelectionBackground(focused: Boolean): Color =
        UIManager.getColor(if (focused) "List.selectionBackground" else "List.selectionInactiveBackground") ?: Color(0xD5, 0xE1, 0xF5)

    @JvmStatic
    fun getListSelectionForeground(focused: Boolean): Color = UIManager.getColor("List.selectionForeground") ?: Color.BLACK
}
