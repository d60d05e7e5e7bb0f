/*
 * Feeds Verilog module names to the Go to popups. Names come from the keys of the module file
 * index within the given scope and filter, and each chosen name is turned back into module
 * elements by a lookup in that same index.
 */
package cysara.lang

import com.intellij.navigation.ChooseByNameContributorEx
import com.intellij.navigation.NavigationItem
import com.intellij.psi.search.GlobalSearchScope
import com.intellij.util.Processor
import com.intellij.util.indexing.FileBasedIndex
import com.intellij.util.indexing.FindSymbolParameters
import com.intellij.util.indexing.IdFilter

/**
 * Contributes Verilog module names to the Go to popups.
 */
class VerilogGotoModuleContributor : ChooseByNameContributorEx {

    override fun processNames(processor: Processor<in String>, scope: GlobalSearchScope, filter: IdFilter?) {
        FileBasedIndex.getInstance().processAllKeys(VerilogModuleIndex.NAME, processor, scope, filter)
    }

    override fun processElementsWithName(name: String, processor: Processor<in NavigationItem>,
                                         parameters: FindSymbolParameters) {
        val project = parameters.project
        val scope = parameters.searchScope
        for (element in VerilogModuleIndex.findModules(project, name, scope)) {
            // Stop as soon as the processor returns false, so the popup can end the search once it
            // has enough results.
            if (!processor.process(element)) {
                return
            }
        }
    }
}
