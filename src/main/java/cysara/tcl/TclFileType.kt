package cysara.tcl

import com.intellij.icons.AllIcons
import com.intellij.openapi.fileTypes.FileType
import javax.swing.Icon
import cysara.CysaraBundle
import org.jetbrains.plugins.textmate.TextMateBackedFileType

/**
 * Tcl script files. Highlighted through the bundled Tcl TextMate grammar; see
 * [TclBundleProvider] for how the grammar is loaded.
 */
object TclFileType : FileType, TextMateBackedFileType {
    /**
     * The name identifies the file type to the platform; changing it may break file associations
     * made under the old name.
     */
    override fun getName() = "Tcl"
    override fun getDescription() = CysaraBundle.message("filetype.tcl.description")
    override fun getDefaultExtension() = "tcl"
    // The standard text file glyph rather than an icon from the plugin's own set.
    override fun getIcon(): Icon = AllIcons.FileTypes.Text
    /**
     * Tcl scripts stay editable text; only the highlighting comes from the TextMate grammar.
     */
    override fun isBinary() = false
    override fun isReadOnly() = false
}
