package cysara.wave

import com.intellij.openapi.fileTypes.FileType
import javax.swing.Icon
import cysara.CysaraBundle
import cysara.lang.CysaraIcons

/**
 * VCD (Value Change Dump) waveform files, registered as binary and read-only.
 */
object VcdFileType : FileType {
    override fun getName() = "VCD Waveform"
    override fun getDescription() = CysaraBundle.message("filetype.vcd.description")
    override fun getDefaultExtension() = "vcd"
    override fun getIcon(): Icon = CysaraIcons.Waveform
    /**
     * Binary and read-only keep VCD dumps out of the text editor, so they open only through the
     * waveform viewer.
     */
    override fun isBinary() = true
    override fun isReadOnly() = true
}
