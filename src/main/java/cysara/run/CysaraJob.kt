package cysara.run

import cysara.CysaraBundle

/** The jobs the plugin can run. */
enum class CysaraJob(val key: String, val needsBuildDirectory: Boolean = true) {
    LINT("job.lint"),
    SIMULATE("job.simulate"),
    BUILD("job.build"),
    DETECT("job.detect"),
    PROGRAM_SRAM("job.sram"),
    PROGRAM_FLASH("job.flash"),
    PROGRAM_FILE("job.external"),

    /** The USB driver install; it needs no build directory. */
    INSTALL_USB_DRIVER("job.usbdriver", needsBuildDirectory = false);

    /**
     * Looked up on each access, so the title follows the bundle's current text.
     */
    val title: String get() = CysaraBundle.message(key)

    /** Whether the job has no factory of its own and runs in a temporary configuration that names it in its options. */
    val borrowsFactory: Boolean get() = this == PROGRAM_FILE || this == INSTALL_USB_DRIVER

    /** Whether the job writes to a board. */
    val programs: Boolean get() = this == PROGRAM_SRAM || this == PROGRAM_FLASH || this == PROGRAM_FILE
}
