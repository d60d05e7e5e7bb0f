// Stand-in for the IntelliJ Platform: a data context holding given values.
package com.intellij.openapi.actionSystem.impl

import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.project.Project

object SimpleDataContext {
    @JvmStatic
    fun getProjectContext(project: Project?): DataContext =
        DataContext { id -> if (id == CommonDataKeys.PROJECT.name) project else null }
}
