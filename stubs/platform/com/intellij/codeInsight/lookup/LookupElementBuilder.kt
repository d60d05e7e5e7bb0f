// Stand-in for the IntelliJ Platform: a completion item built step by step (each step gives a new item).
package com.intellij.codeInsight.lookup

import java.awt.Color
import javax.swing.Icon

class LookupElementBuilder private constructor(
    private val lookupString: String,
    private val obj: Any,
    val icon: Icon? = null,
    val typeText: String? = null,
    val tailText: String? = null,
    val isTailGrayed: Boolean = false,
    val isBold: Boolean = false,
    val itemTextForeground: Color? = null,
) : LookupElement() {
    override fun getLookupString(): String = lookupString
    override fun getObject(): Any = obj

    private fun copy(
        icon: Icon? = this.icon, typeText: String? = this.typeText, tailText: String? = this.tailText,
        grayed: Boolean = isTailGrayed, bold: Boolean = isBold, foreground: Color? = itemTextForeground,
    ) = LookupElementBuilder(lookupString, obj, icon, typeText, tailText, grayed, bold, foreground)

    fun withIcon(icon: Icon?) = copy(icon = icon)
    fun withTypeText(typeText: String?) = copy(typeText = typeText)
    /**
     * This stub keeps any earlier grayed flag; the platform's one-argument withTailText sets it to
     * false.
     */
    fun withTailText(tailText: String?) = copy(tailText = tailText)
    fun withTailText(tailText: String?, grayed: Boolean) = copy(tailText = tailText, grayed = grayed)
    fun bold() = copy(bold = true)
    fun withItemTextForeground(color: Color) = copy(foreground = color)

    override fun renderElement(presentation: LookupElementPresentation) {
        presentation.itemText = lookupString
        presentation.icon = icon
        presentation.typeText = typeText
        presentation.tailText = tailText
        presentation.isTailGrayed = isTailGrayed
        presentation.isItemTextBold = isBold
        presentation.itemTextForeground = itemTextForeground
    }

    companion object {
        @JvmStatic
        fun create(lookupString: String): LookupElementBuilder = LookupElementBuilder(lookupString, lookupString)

        @JvmStatic
        fun create(obj: Any, lookupString: String): LookupElementBuilder = LookupElementBuilder(lookupString, obj)
    }
}
