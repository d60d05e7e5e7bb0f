// Stand-in for the IntelliJ Platform: where the host keeps its settings and logs. The config folder is the
// system property cysara.config.dir, or ~/.cysara-host.
package com.intellij.openapi.application

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths

object PathManager {
    @JvmStatic
    fun getConfigPath(): String = configDir().toString()

    @JvmStatic
    fun getLogPath(): String = configDir().resolve("log").also { Files.createDirectories(it) }.toString()

    private fun configDir(): Path {
        val dir = System.getProperty("cysara.config.dir")?.takeIf { it.isNotBlank() }?.let { Paths.get(it) }
            ?: Paths.get(System.getProperty("user.home"), ".cysara-host")
        return dir.toAbsolutePath().also { Files.createDirectories(it) }
    }
}
