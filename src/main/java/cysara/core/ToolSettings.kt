package cysara.core

import java.nio.file.Path
import java.nio.file.Paths

/**
 * Per-user tool configuration.
 *
 * [yowaspDirectory] is where the YoWASP toolchain is kept; blank means the default location.
 * [overrides] maps a tool name to an explicit path. The remaining fields are left blank when
 * unset.
 */
data class ToolSettings(
    var suiteDirectory: String = "",
    var yowaspDirectory: String = "",
    var overrides: MutableMap<String, String> = LinkedHashMap(),
    var probeSerial: String = "",
    var probeBusDevice: String = "",
    var cable: String = "",
    var managedRoot: String = "",
    var winePrefix: String = "",
    var quartusBinDirectory: String = "",
    var cycloneFlowDirectory: String = "",
    var cycloneQdz: String = ""
) {
    /** The configured YoWASP directory, or the default location when none is set. */
    val resolvedYowaspDirectory: Path
        get() = if (yowaspDirectory.isBlank()) defaultYowaspDirectory else Paths.get(yowaspDirectory)

    /** A copy that holds its own overrides map. */
    fun copyDeep(): ToolSettings = copy(overrides = overrides.toMutableMap())

    /**
     * The path to a Quartus ".qdz" package: the setting when it is not blank, otherwise the
     * CYSARA_CYCLONE_QDZ environment variable, or blank if neither is set.
     */
    val resolvedCycloneQdz: String
        get() = cycloneQdz.ifBlank { System.getenv("CYSARA_CYCLONE_QDZ").orEmpty() }

    /**
     * The default paths are getters, so each read resolves again from Host.localAppData rather
     * than caching a value at class load.
     */
    companion object {
        /**
         * The fallback behind resolvedYowaspDirectory when yowaspDirectory is blank; it sits under
         * the same Cysara folder as legacyPath.
         */
        val defaultYowaspDirectory: Path
            get() = Host.localAppData.resolve("Cysara").resolve("yowasp")

        /** The older settings file location. */
        val legacyPath: Path
            get() = Host.localAppData.resolve("Cysara").resolve("tools.json")
    }
}
