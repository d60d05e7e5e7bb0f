package cysara.tcl

import com.intellij.openapi.fileTypes.FileType
import javax.swing.Icon
import cysara.CysaraBundle
import cysara.lang.CysaraIcons
import org.jetbrains.plugins.textmate.TextMateBackedFileType

/**
 * The Quartus `.qsf` project descriptor, highlighted through a TextMate grammar
 * (see [TclBundleProvider]). [TextMateBackedFileType] marks it as backed by that grammar.
 */
object QsfFileType : FileType, TextMateBackedFileType {
    /**
     * The name identifies the file type to the platform, so changing it may break file
     * associations made under the old name.
     */
    override fun getName() = "Quartus QSF"
    override fun getDescription() = CysaraBundle.message("filetype.qsf.description")
    override fun getDefaultExtension() = "qsf"
    override fun getIcon(): Icon = CysaraIcons.Qsf
    /**
     * Text and editable, unlike VCD, so QSF descriptors open as ordinary documents.
     */
    override fun isBinary() = false
    override fun isReadOnly() = false
}
