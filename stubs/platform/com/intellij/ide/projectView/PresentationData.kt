// Stand-in for the IntelliJ Platform: a fixed presentation (text, location, icon).
package com.intellij.ide.projectView

import com.intellij.navigation.ItemPresentation
import com.intellij.openapi.editor.colors.TextAttributesKey
import javax.swing.Icon

/**
 * Drops textAttributesKey, which the platform's PresentationData keeps.
 */
open class PresentationData(
    private val presentableText: String?,
    private val locationString: String?,
    private val icon: Icon?,
    textAttributesKey: TextAttributesKey?,
) : ItemPresentation {
    override fun getPresentableText(): String? = presentableText
    override fun getLocationString(): String? = locationString
    override fun getIcon(unused: Boolean): Icon? = icon
}
