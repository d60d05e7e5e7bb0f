// Stand-in for the IntelliJ Platform: which operating system this is.
package com.intellij.openapi.util

object SystemInfo {
    private val os = System.getProperty("os.name").lowercase()

    @JvmField val isWindows: Boolean = os.startsWith("windows")
    @JvmField val isMac: Boolean = os.startsWith("mac")
}
