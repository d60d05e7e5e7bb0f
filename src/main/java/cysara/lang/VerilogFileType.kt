/*
 * Registers the Verilog file type with its name, bundle-based description, icon and default
 * extension 'v', given without a dot.
 */
package cysara.lang

import com.intellij.openapi.fileTypes.LanguageFileType
import cysara.CysaraBundle

object VerilogFileType : LanguageFileType(VerilogLanguage) {
    override fun getName() = "Verilog"
    override fun getDescription() = CysaraBundle.message("filetype.verilog.description")
    override fun getDefaultExtension() = "v"
    override fun getIcon() = CysaraIcons.Verilog
}
