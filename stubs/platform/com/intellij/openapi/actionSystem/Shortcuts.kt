// Stand-in for the IntelliJ Platform: the keys that run an action.
package com.intellij.openapi.actionSystem

import javax.swing.KeyStroke

/** A key stroke that runs an action. */
class KeyboardShortcut(val firstKeyStroke: KeyStroke)

interface ShortcutSet {
    val shortcuts: Array<KeyboardShortcut>
}

class CustomShortcutSet(vararg keyStrokes: KeyStroke) : ShortcutSet {
    override val shortcuts: Array<KeyboardShortcut> = keyStrokes.map { KeyboardShortcut(it) }.toTypedArray()

    companion object {
        @JvmField val EMPTY: ShortcutSet = CustomShortcutSet()
    }
}
