package cysara.core

import java.io.IOException
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import org.junit.jupiter.api.io.TempDir

/**
 * Build of a project whose compiler is "open": the flow runs from its start to the vendor's device
 * file, which can't be had here, and stops with the device-file check's message.
 */
class OpenFlowBuildTest {
    @TempDir
    lateinit var root: Path

    @Test
    fun `an open-flow build stops at a malformed device file`() {
        val project = root.resolve("p").createDirectories()
        project.resolve("top.v").writeText("module top(input clk, output led); assign led = clk; endmodule\n")
        project.resolve("pins.qsf").writeText("set_location_assignment PIN_23 -to clk\nset_location_assignment PIN_87 -to led\n")
        val file = project.resolve("p.cysara.json")
        file.writeText("""{"boardId": "know-n3010", "sources": ["top.v"], "constraints": "pins.qsf", "cycloneCompiler": "open"}""")
        val context = ProjectContext.load(file, BoardCatalog.bundled)

        // The installed flow answers `--flow-dir` with its packaged tree, as the flow's wheel does.
        val tree = root.resolve("tree")
        // An empty file at every path the flow expects, so the tree counts as complete.
        CycloneOpenFlow.PACKAGED.forEach { tree.resolve(it).also { f -> f.parent.createDirectories() }.writeText("") }
        val yowasp = root.resolve("yowasp")
        val flow = Yowasp.binDirectory(yowasp).createDirectories().resolve(Yowasp.FLOW)
        // Whatever it is asked, the script prints the tree's path.
        flow.writeText("#!/bin/sh\necho $tree\n")
        // Without the execute bit the flow can't be started at all.
        flow.toFile().setExecutable(true)
        val qdz = root.resolve("cyclone-broken.qdz")
        qdz.writeText("not a device file")

        // Keeps the device cache inside the temp root.
        System.setProperty("cysara.ep4ce6.cache", root.resolve("cache").toString())
        val settings = ToolSettings(yowaspDirectory = yowasp.toString(), cycloneQdz = qdz.toString())
        val error = assertFailsWith<IOException> {
            CycloneOpenFlow(DefaultProcessRunner(), ToolLocator(settings)).build(context, {}, Cancellation.NONE)
        }
        // The expected message is built from the same check on the same file, so a change in its
        // wording doesn't break the test.
        val problem = cysara.ep4ce6.Qdz.problem(qdz)!!
        assertEquals(cysara.CysaraBundle.message("core.open.qdz.bad", qdz, problem), error.message)
        // open/top.qsf shows the flow got past its start before the device file stopped it.
        assertTrue(context.buildDirectory.resolve("open/top.qsf").toFile().isFile)
    }
}
