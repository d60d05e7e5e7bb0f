// Stand-in for the IntelliJ Platform: file path helpers.
package com.intellij.openapi.util.io

object FileUtil {
    /** The path with forward slashes. */
    @JvmStatic
    fun toSystemIndependentName(path: String): String = path.replace('\\', '/')
}
