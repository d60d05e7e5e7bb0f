package cysara.run

import com.intellij.execution.configurations.RunConfigurationOptions

/** Persisted options of a [CysaraRunConfiguration]: the [job], an optional [projectFile] override and an optional [bitstream] path. */
class CysaraRunOptions : RunConfigurationOptions() {
    /**
     * Only the values PROGRAM_FILE and INSTALL_USB_DRIVER change the job; any other value defers to the factory.
     */
    var job by string("LINT")
    /**
     * Blank means use the selected project.
     */
    var projectFile by string("")
    var bitstream by string("")
}
