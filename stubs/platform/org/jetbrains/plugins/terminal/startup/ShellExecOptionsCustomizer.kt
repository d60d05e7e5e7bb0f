// Stand-in for the IntelliJ Platform (Terminal plug-in): lets a plug-in adjust a terminal session's shell
// options (its environment) just before the shell starts. Registered in plugin.xml under
// org.jetbrains.plugins.terminal.shellExecOptionsCustomizer.
package org.jetbrains.plugins.terminal.startup

import com.intellij.openapi.project.Project
import java.io.File
import java.nio.file.Path

interface ShellExecOptionsCustomizer {
    fun customizeExecOptions(project: Project, shellExecOptions: MutableShellExecOptions)
}

/** The environment a terminal's shell starts with. */
class MutableShellExecOptions(val envs: MutableMap<String, String> = HashMap(System.getenv())) {
    /** Puts [entry] first on the shell's PATH. */
    fun prependEntryToPATH(entry: Path) {
        envs["PATH"] = listOfNotNull(entry.toString(), envs["PATH"]?.takeIf { it.isNotEmpty() }).joinToString(File.pathSeparator)
    }
}
