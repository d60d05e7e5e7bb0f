// Stand-in for the IntelliJ Platform: a lookup item with a priority (higher comes first).
package com.intellij.codeInsight.completion

import com.intellij.codeInsight.lookup.LookupElement
import com.intellij.codeInsight.lookup.LookupElementPresentation

class PrioritizedLookupElement private constructor(val delegate: LookupElement, val priority: Double) : LookupElement() {
    override fun getLookupString(): String = delegate.lookupString
    override fun getAllLookupStrings(): Set<String> = delegate.allLookupStrings
    override fun getObject(): Any = delegate.`object`
    override fun renderElement(presentation: LookupElementPresentation) = delegate.renderElement(presentation)

    companion object {
        // Nests prioritized items here; the platform replaces the inner item's priority instead.
        @JvmStatic
        fun withPriority(element: LookupElement, priority: Double): LookupElement = PrioritizedLookupElement(element, priority)
    }
}
