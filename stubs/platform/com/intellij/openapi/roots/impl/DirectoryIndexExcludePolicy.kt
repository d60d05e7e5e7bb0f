// Stand-in for the IntelliJ Platform: lists folders to keep out of a project's content
// (project-level extension point com.intellij.directoryIndexExcludePolicy).
package com.intellij.openapi.roots.impl

interface DirectoryIndexExcludePolicy {
    /** URLs (file://…) of the excluded folders. */
    fun getExcludeUrlsForProject(): Array<String> = emptyArray()
}
