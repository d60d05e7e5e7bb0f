// Stand-in for the IntelliJ Platform: when a UI runnable may run. Swing runs invokeLater runnables while
// modal dialogs are open, so every state behaves as any().
package com.intellij.openapi.application

class ModalityState private constructor(private val name: String) {
    override fun toString(): String = name

    companion object {
        private val ANY = ModalityState("any")
        private val NON_MODAL = ModalityState("nonModal")

        @JvmStatic fun any(): ModalityState = ANY
        @JvmStatic fun nonModal(): ModalityState = NON_MODAL
        @JvmStatic fun defaultModalityState(): ModalityState = NON_MODAL
    }
}
