/*
 * Contract for hosts that run Quartus tools, with a factory that chooses the native host on
 * Windows and a Wine-backed host elsewhere.
 */
package cysara.core

import java.nio.file.Path
import java.security.MessageDigest

interface QuartusHost {
    val settings: ToolSettings
    val root: Path
    val managedBinDirectory: Path
    fun command(executable: Path, arguments: List<String>, directory: Path): ToolCommand
    fun path(path: Path): String
    fun alias(projectRoot: Path): Path
    fun cleanup()
    fun requireReady()

    companion object {
        fun forCurrent(settings: ToolSettings, runner: ProcessRunner = DefaultProcessRunner()): QuartusHost = if (Host.isWindows) NativeQuartusHost(settings, runner)
        else WineQuartusHost(WineRuntime(settings, runner))

        internal fun aliasName(root: Path): String {
            val digest = MessageDigest.getInstance("SHA-256").digest(root.toString().toByteArray())
            // Hex of the SHA-256 of the path text, cut to 12 digits after "p", so one root always
            // maps to the same 13-character name.
            return "p" + digest.joinToString("") { "%02x".format(it) }.take(12)
        }
    }
}
