/*
 * Defines the element types of the Verilog tree, with one declaration type per DeclarationKind,
 * collected in a token set and mapped back to their kind.
 */
package cysara.lang

import com.intellij.psi.tree.IElementType
import com.intellij.psi.tree.TokenSet
import kotlin.jvm.JvmField

object VerilogElements {
    @JvmField
    val MODULE = VerilogElementType("MODULE")

    @JvmField
    val INSTANCE = VerilogElementType("INSTANCE")

    @JvmField
    val MODULE_REFERENCE = VerilogElementType("MODULE_REFERENCE")

    @JvmField
    val PORT_REFERENCE = VerilogElementType("PORT_REFERENCE")

    @JvmField
    val REFERENCE = VerilogElementType("REFERENCE")

    val declarations = DeclarationKind.entries.associateWith {
        VerilogElementType("DECLARATION_$it")
    }

    @JvmField
    val DECLARATION_TYPES = TokenSet.create(
        *declarations.values.toTypedArray(),
    )

    /**
     * Linear reverse lookup that returns null for any type that is not a declaration type.
     */
    fun kindOf(type: IElementType) = declarations
        .entries.firstOrNull { it.value == type }?.key
}
