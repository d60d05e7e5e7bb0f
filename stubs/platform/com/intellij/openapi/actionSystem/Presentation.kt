// Stand-in for the IntelliJ Platform: how an action shows: text, description, icon, enabled and visible.
package com.intellij.openapi.actionSystem

import javax.swing.Icon

class Presentation(
    var text: String? = null,
    var description: String? = null,
    var icon: Icon? = null,
) {
    var isEnabled: Boolean = true
    var isVisible: Boolean = true

    /** Whether a toggle action is on. */
    var isSelected: Boolean = false

    fun setEnabledAndVisible(enabled: Boolean) {
        isEnabled = enabled
        isVisible = enabled
    }

    fun clone(): Presentation = Presentation(text, description, icon).also {
        it.isEnabled = isEnabled
        it.isVisible = isVisible
        it.isSelected = isSelected
    }
}
