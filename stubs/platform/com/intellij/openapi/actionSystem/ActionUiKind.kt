// Stand-in for the IntelliJ Platform: the kind of UI an action event comes from.
package com.intellij.openapi.actionSystem

class ActionUiKind private constructor(private val name: String) {
    override fun toString(): String = name

    companion object {
        @JvmField val NONE = ActionUiKind("NONE")
    }
}
