/*
 * Defines the case-sensitive Verilog language singleton; readResolve keeps a single instance after
 * deserialization.
 */
package cysara.lang

import com.intellij.lang.Language

object VerilogLanguage : Language("Verilog") {
    private fun readResolve(): Any = VerilogLanguage
    override fun getDisplayName(): String = "Verilog/SystemVerilog"
    override fun isCaseSensitive(): Boolean = true
}
