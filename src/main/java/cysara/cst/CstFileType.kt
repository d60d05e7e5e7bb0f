/*
 * Registers the `cst` extension as a constraint file type; its name is fixed text, while the
 * description comes from the message bundle.
 */
package cysara.cst

import com.intellij.openapi.fileTypes.LanguageFileType
import javax.swing.Icon
import cysara.CysaraBundle
import cysara.lang.CysaraIcons

object CstFileType : LanguageFileType(CstLanguage) {
    override fun getName(): String = "Gowin CST"
    override fun getDescription(): String = CysaraBundle.message("filetype.cst.description")
    override fun getDefaultExtension(): String = "cst"
    override fun getIcon(): Icon = CysaraIcons.Constraints
}
