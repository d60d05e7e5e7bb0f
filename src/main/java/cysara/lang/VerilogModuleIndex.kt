/*
 * Builds a file-based index from each Verilog module name to the files that declare it, and
 * answers lookups against it. The indexer lexes the raw file text and records the identifier that
 * follows a module keyword. findModules turns the matching files into PSI and keeps only modules
 * with that exact name. allNames lists the keys that still have a file in the project scope.
 */
package cysara.lang

import com.intellij.openapi.project.Project
import com.intellij.psi.PsiManager
import com.intellij.psi.TokenType
import com.intellij.psi.search.GlobalSearchScope
import com.intellij.util.indexing.DataIndexer
import com.intellij.util.indexing.DefaultFileTypeSpecificInputFilter
import com.intellij.util.indexing.FileBasedIndex
import com.intellij.util.indexing.FileContent
import com.intellij.util.indexing.ID
import com.intellij.util.indexing.ScalarIndexExtension
import com.intellij.util.io.EnumeratorStringDescriptor
import com.intellij.util.io.KeyDescriptor

class VerilogModuleIndex : ScalarIndexExtension<String>() {
    override fun getName(): ID<String, Void> = NAME

    /**
     * Raising this number makes the platform rebuild the index, which is needed whenever
     * moduleNames starts returning different keys for the same text.
     */
    override fun getVersion(): Int = 1

    override fun dependsOnFileContent(): Boolean = true

    override fun getKeyDescriptor(): KeyDescriptor<String> = EnumeratorStringDescriptor.INSTANCE

    override fun getInputFilter(): DefaultFileTypeSpecificInputFilter =
        DefaultFileTypeSpecificInputFilter(VerilogFileType)

    override fun getIndexer(): DataIndexer<String, Void, FileContent> =
        DataIndexer { content -> moduleNames(content.contentAsText).associateWith { null } }

    companion object {
        val NAME = ID.create<String, Void>("cysara.verilog.modules")

        fun moduleNames(text: CharSequence): Set<String> {
            val names = LinkedHashSet<String>()
            val lexer = VerilogLexer()
            lexer.start(text)

            // A module keyword sets this flag, and any later token other than whitespace, a
            // comment or a lifetime qualifier clears it, so "module automatic foo" records foo
            // while "module #" records nothing.
            var expectName = false
            while (true) {
                // The lexer reports a null token type once the input is used up.
                val type = lexer.tokenType ?: break
                when {
                    type == TokenType.WHITE_SPACE || type in VerilogTokens.COMMENTS -> Unit
                    type in VerilogTokens.KEYWORDS &&
                        type.toString() in VerilogTokens.moduleKeywords -> expectName = true
                    // a lifetime qualifier may stand between the keyword and the name
                    expectName && type in VerilogTokens.KEYWORDS &&
                        (type.toString() == "automatic" || type.toString() == "static") -> Unit
                    expectName && type == VerilogTokens.IDENTIFIER -> {
                        names.add(lexer.tokenText)
                        expectName = false
                    }
                    else -> expectName = false
                }
                lexer.advance()
            }

            return names
        }

        fun findModules(
            project: Project,
            name: String,
            scope: GlobalSearchScope = GlobalSearchScope.allScope(project),
        ): List<VerilogModule> {
            val psi = PsiManager.getInstance(project)
            return FileBasedIndex.getInstance().getContainingFiles(NAME, name, scope)
                .mapNotNull { psi.findFile(it) as? VerilogFile }
                .flatMap { file -> file.modules.filter { it.name == name } }
        }

        fun allNames(project: Project): List<String> {
            val result = mutableListOf<String>()
            val scope = GlobalSearchScope.allScope(project)
            FileBasedIndex.getInstance().processAllKeys(NAME, { key ->
                if (FileBasedIndex.getInstance().getContainingFiles(NAME, key, scope).isNotEmpty()) {
                    result.add(key)
                }
                true
            }, scope, null)
            return result.sorted()
        }
    }
}
