// Stand-in for the IntelliJ Platform: the "go to symbol/class" popup's search, over the contributors plugin.xml
// registers (gotoSymbolContributor, gotoClassContributor).
package com.intellij.navigation

import com.intellij.lang.LanguageExtensions
import com.intellij.openapi.project.Project
import com.intellij.psi.search.GlobalSearchScope
import com.intellij.util.indexing.FindSymbolParameters

object GotoSymbols {
    private fun contributors(): List<ChooseByNameContributorEx> =
        (LanguageExtensions.instances<Any>("com.intellij.gotoSymbolContributor") +
            LanguageExtensions.instances<Any>("com.intellij.gotoClassContributor"))
            .filterIsInstance<ChooseByNameContributorEx>()

    /** The names that contain [pattern] (case ignored), names starting with it first. */
    @JvmStatic
    fun names(project: Project, pattern: String): List<String> {
        val scope = GlobalSearchScope.allScope(project)
        val names = LinkedHashSet<String>()
        for (contributor in contributors()) contributor.processNames({ names.add(it); true }, scope, null)
        return names.filter { it.contains(pattern, ignoreCase = true) }
            .sortedWith(compareBy({ !it.startsWith(pattern, ignoreCase = true) }, { it }))
    }

    /** The items named [name]. */
    @JvmStatic
    fun items(project: Project, name: String): List<NavigationItem> {
        val parameters = FindSymbolParameters(GlobalSearchScope.allScope(project))
        val items = ArrayList<NavigationItem>()
        for (contributor in contributors()) contributor.processElementsWithName(name, { items.add(it); true }, parameters)
        return items
    }
}
