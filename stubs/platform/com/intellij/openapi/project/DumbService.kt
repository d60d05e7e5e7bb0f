// Stand-in for the IntelliJ Platform: whether indexes are being built. The stand-in indexes on demand, so a
// project is never in dumb mode.
package com.intellij.openapi.project

object DumbService {
    @JvmStatic
    fun isDumb(project: Project): Boolean = false
}
