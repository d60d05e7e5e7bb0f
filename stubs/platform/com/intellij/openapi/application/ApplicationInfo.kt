// Stand-in for the IntelliJ Platform: the host's name and build number.
package com.intellij.openapi.application

import com.intellij.openapi.util.BuildNumber

class ApplicationInfo private constructor() {
    /**
     * Fixed values; the platform reports the running host's.
     */
    val fullApplicationName: String = "IntelliJ Platform stand-in"

    val build: BuildNumber = BuildNumber("HOST", 1, 0)

    companion object {
        private val instance = ApplicationInfo()

        @JvmStatic
        fun getInstance(): ApplicationInfo = instance
    }
}
