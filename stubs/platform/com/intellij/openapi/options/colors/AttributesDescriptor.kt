// Stand-in for the IntelliJ Platform: a colour key as a settings page names it ("Group//Name").
package com.intellij.openapi.options.colors

import com.intellij.openapi.editor.colors.TextAttributesKey

class AttributesDescriptor(val displayName: String, val key: TextAttributesKey)
