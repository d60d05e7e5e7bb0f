// Stand-in for the IntelliJ Platform: what a "go to" popup is looking for, and where.
package com.intellij.util.indexing

import com.intellij.openapi.project.Project
import com.intellij.psi.search.GlobalSearchScope

class FindSymbolParameters(
    val searchScope: GlobalSearchScope,
    val idFilter: IdFilter? = null,
) {
    val project: Project get() = searchScope.project!!

    companion object {
        /**
         * includeNonProjectItems is ignored, so the scope is always everything. The platform
         * narrows it to project files when the flag is false.
         */
        @JvmStatic
        fun simple(project: Project, includeNonProjectItems: Boolean): FindSymbolParameters =
            FindSymbolParameters(GlobalSearchScope.allScope(project))
    }
}
