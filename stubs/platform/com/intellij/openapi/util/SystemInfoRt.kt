// Stand-in for the IntelliJ Platform: which operating system this is.
package com.intellij.openapi.util

object SystemInfoRt {
    @JvmField val isWindows: Boolean = SystemInfo.isWindows
    @JvmField val isMac: Boolean = SystemInfo.isMac
}
