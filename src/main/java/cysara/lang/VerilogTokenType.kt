/*
 * Element type bound to VerilogLanguage and identified by its debug name.
 */
package cysara.lang

import com.intellij.psi.tree.IElementType

class VerilogTokenType(debugName: String) : IElementType(
    debugName,
    VerilogLanguage
)
