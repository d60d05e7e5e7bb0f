/*
 * Checks cross-file navigation on module sub, which top instantiates: symbol lookup by prefix,
 * resolving the instance's module name, find usages, rename, and the structure view tree. Both
 * files are opened in the host editor on one Project, so a rename through the processor shows in
 * both open documents.
 */
package cysara.lang

import com.intellij.codeInsight.TargetElementUtil
import com.intellij.find.FindUsages
import com.intellij.ide.structureView.TreeBasedStructureViewBuilder
import com.intellij.ide.util.treeView.smartTree.TreeElement
import com.intellij.lang.LanguageExtensions
import com.intellij.lang.PsiStructureViewFactory
import com.intellij.navigation.GotoSymbols
import com.intellij.openapi.project.Project
import com.intellij.refactoring.rename.RenameProcessor
import java.nio.file.Path
import javax.swing.SwingUtilities
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertSame
import kotlin.test.assertTrue
import org.junit.jupiter.api.io.TempDir

/** Go to module, find usages, rename and the structure view over two files. */
class VerilogNavigationTest {
    @TempDir
    lateinit var dir: Path

    @Test
    fun `go to module, find usages and rename work across two files`() {
        dir.resolve("sub.v").writeText("module sub(input a);\nendmodule\n")
        dir.resolve("top.v").writeText("module top(input clk);\n  sub u_sub(.a(clk));\nendmodule\n")
        val project = Project(dir)
        val top = openInHost(project, dir, "top.v")
        val sub = openInHost(project, dir, "sub.v")
        // The prefix su matches only sub; top does not start with it.
        assertEquals(listOf("sub"), GotoSymbols.names(project, "su"))
        val module = GotoSymbols.items(project, "sub").single()
        // +1 puts the offset inside the word sub, and the resolved target must be the very object
        // the symbol search returned.
        assertSame<Any?>(module, TargetElementUtil.findTargetElement(psiOf(top), top.document.text.indexOf("sub u_sub") + 1))
        val usages = FindUsages.find(module as VerilogModule)
        // Only the instance in top.v counts as a usage; the declaration in sub.v is not listed.
        assertEquals(listOf("top.v"), usages.map { it.element.containingFile.name })
        // The rename runs on the Swing thread and changes both the declaration and the instance's
        // module name, while the instance name u_sub stays.
        SwingUtilities.invokeAndWait { RenameProcessor(project, module, "leaf").run() }
        assertTrue(sub.document.text.startsWith("module leaf(input a);"), sub.document.text)
        assertTrue("  leaf u_sub(.a(clk));" in top.document.text, top.document.text)
    }

    @Test
    fun `the structure view lists modules with their ports and instances`() {
        dir.resolve("top.v").writeText("module top(input clk, output led);\n  sub u_sub(.a(clk));\nendmodule\n")
        val editor = openInHost(Project(dir), dir, "top.v")
        val psi = psiOf(editor)
        // The factory is looked up by its extension point name for the language, and exactly one
        // must be registered.
        val factory = LanguageExtensions.instances<Any>("com.intellij.lang.psiStructureViewFactory", VerilogLanguage).single() as PsiStructureViewFactory
        val root = (factory.getStructureViewBuilder(psi) as TreeBasedStructureViewBuilder).createStructureViewModel(editor.editor).root
        fun names(element: TreeElement): List<String> = element.children.map { it.presentation.presentableText!! }
        assertEquals(listOf("top"), names(root))
        // Under the single module node, the ports clk and led come before the instance, which is
        // listed by its instance name u_sub rather than by sub.
        assertEquals(listOf("clk", "led", "u_sub"), names(root.children.single()))
    }
}
