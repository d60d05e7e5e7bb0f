/*
 * Loads each of the plugin's SVG icons once, as a field of one singleton object, so other code
 * reads a ready Icon instead of loading a path itself. Every field is set when the object is first
 * used, and each path is resolved against this object's class, so the files must be on its
 * classpath under `/icons`. @JvmField lets Java callers read the fields directly, without getters.
 */
package cysara.lang

import com.intellij.openapi.util.IconLoader

import javax.swing.Icon

object CysaraIcons {
    @JvmField val Verilog: Icon = IconLoader.getIcon("/icons/verilog.svg", CysaraIcons::class.java)
    @JvmField val Constraints: Icon = IconLoader.getIcon("/icons/cst.svg", CysaraIcons::class.java)
    @JvmField val Qsf: Icon = IconLoader.getIcon("/icons/qsf.svg", CysaraIcons::class.java)
    @JvmField val Waveform: Icon = IconLoader.getIcon("/icons/waveform.svg", CysaraIcons::class.java)
    /**
     * These four icons come as previous and next pairs for rising and falling edges.
     */
    @JvmField val RisingPrevious: Icon = IconLoader.getIcon("/icons/edge_rising_previous.svg", CysaraIcons::class.java)
    @JvmField val RisingNext: Icon = IconLoader.getIcon("/icons/edge_rising_next.svg", CysaraIcons::class.java)
    @JvmField val FallingPrevious: Icon = IconLoader.getIcon("/icons/edge_falling_previous.svg", CysaraIcons::class.java)
    @JvmField val FallingNext: Icon = IconLoader.getIcon("/icons/edge_falling_next.svg", CysaraIcons::class.java)
    @JvmField val Fpga: Icon = IconLoader.getIcon("/icons/fpga.svg", CysaraIcons::class.java)
    @JvmField val Project: Icon = IconLoader.getIcon("/icons/cysara.svg", CysaraIcons::class.java)
    @JvmField val Module: Icon = IconLoader.getIcon("/icons/module.svg", CysaraIcons::class.java)
    @JvmField val Handout: Icon = IconLoader.getIcon("/icons/handout.svg", CysaraIcons::class.java)
    @JvmField val Video: Icon = IconLoader.getIcon("/icons/video.svg", CysaraIcons::class.java)
}
