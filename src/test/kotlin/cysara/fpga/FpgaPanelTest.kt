/*
 * Drives the FPGA tool window end to end. The test points the settings at a temporary config
 * folder and points the openFPGALoader override at the script under stubs/bin. It then opens the
 * window through its registered action on the Swing thread and polls the window's component tree
 * until its single list holds more than one entry. Finally it checks the second entry's text and
 * selects that entry, which must leave the entry's serial in the stored tool settings.
 */
package cysara.fpga

import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.impl.SimpleDataContext
import com.intellij.openapi.application.Application
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ToolWindowManager
import cysara.core.ToolSettings
import cysara.settings.CysaraToolSettings
import java.awt.Component
import java.awt.Container
import java.nio.file.Path
import javax.swing.JList
import javax.swing.SwingUtilities
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.io.TempDir

/** The CYSARA FPGA tool window, opened by its action, scans USB through openFPGALoader (the stand-in board). */
class FpgaPanelTest {
    @TempDir
    lateinit var root: Path

    /**
     * Flattens a component tree depth first, with the component itself ahead of its children, so a
     * search sees every nested child; a non-container contributes only itself.
     */
    private fun Component.all(): List<Component> = listOf(this) + ((this as? Container)?.components?.flatMap { it.all() } ?: emptyList())

    @Test
    fun `the panel lists the stand-in probe, and choosing it stores its serial`() {
        System.setProperty("cysara.config.dir", root.resolve("config").toString())
        ApplicationManager.setApplication(Application())
        val loader = Path.of("stubs/bin/openFPGALoader").toAbsolutePath().toString()
        CysaraToolSettings.getInstance().update(ToolSettings(overrides = mutableMapOf("openFPGALoader" to loader)))
        val project = Project(root)

        val action = ActionManager.getInstance().getAction("Cysara.ShowFpgaToolWindow")!!
        SwingUtilities.invokeAndWait {
            action.actionPerformed(AnActionEvent(SimpleDataContext.getProjectContext(project), action.templatePresentation.clone(), "test"))
        }
        val window = ToolWindowManager.getInstance(project).getToolWindow("CYSARA FPGA")!!
        // The list is filled after the window opens, so the test polls every 100 ms for up to 30
        // seconds, reading the components on the Swing thread each time.
        val deadline = System.currentTimeMillis() + 30_000
        var list: JList<*>? = null
        while (System.currentTimeMillis() < deadline) {
            // takeIf rejects a list of size 1 or less, and singleOrNull yields null when there is
            // no list or more than one, so each of those cases keeps the loop polling.
            SwingUtilities.invokeAndWait { list = window.component.all().filterIsInstance<JList<*>>().singleOrNull()?.takeIf { it.model.size > 1 } }
            if (list != null) break
            Thread.sleep(100)
        }
        val probes = checkNotNull(list) { "no probe listed" }
        SwingUtilities.invokeAndWait {
            assertEquals(2, probes.model.size)                        // "no probe", then the board's probe
            val probe = probes.model.getElementAt(1).toString()
            assertTrue("STANDIN4K" in probe && "0x0403:0x6010" in probe, probe)
            // Setting the index triggers the list's selection handling, and the settings check
            // below depends on that handling having stored the serial.
            probes.selectedIndex = 1
        }
        assertEquals("STANDIN4K", CysaraToolSettings.getInstance().tools.probeSerial)
    }
}
