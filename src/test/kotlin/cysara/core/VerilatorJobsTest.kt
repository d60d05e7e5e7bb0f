/*
 * Runs VerilatorService with the Verilator that a default ToolLocator finds, on a one-module
 * project and testbench written into the temporary folder. The second argument of run chooses
 * simulation over lint, and output lines go to the callback. A failure shows up as an IOException,
 * a passing lint returns null and a simulation returns the path of its VCD, which is read back
 * with VcdReader.
 */
package cysara.core

import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.io.TempDir

/** Lint and Simulate as the job runner starts them, just past its licence check, with the real Verilator. */
class VerilatorJobsTest {
    @TempDir
    lateinit var root: Path

    /**
     * Each call overwrites top.v and tb.sv, and the testbench stays empty unless one is given; the
     * passing lint test shows an empty tb.sv is accepted.
     */
    private fun project(top: String, testbench: String = ""): ProjectContext {
        root.resolve("top.v").writeText(top)
        root.resolve("tb.sv").writeText(testbench)
        val file = root.resolve("demo.cysara.json")
        file.writeText("""{"name": "demo", "sources": ["top.v"], "testbenchSources": ["tb.sv"]}""")
        return ProjectContext.load(file, BoardCatalog(mapOf("tangnano4k" to BoardDefinition())))
    }

    private val service = VerilatorService(DefaultProcessRunner(), ToolLocator(ToolSettings()))

    @Test
    fun `lint reports a Verilog error with its file and line`() {
        val context = project("module top(input a, output b);\n  assign b = a\nendmodule\n")
        val lines = mutableListOf<String>()
        assertFailsWith<IOException> { service.run(context, false, { lines += it }, Cancellation.NONE) }
        // Diagnostic.parse yields null for lines it doesn't recognise; the first parsed line that
        // carries a file is taken, and all output is shown if there is none.
        val error = lines.firstNotNullOfOrNull { Diagnostic.parse(it, context.root)?.takeIf { d -> d.file != null } }
        assertNotNull(error, lines.joinToString("\n"))
        assertEquals("Error", error.severity)
        // Both sides go through toRealPath, so a symlinked temporary folder can't make the same
        // file compare unequal.
        assertEquals(root.resolve("top.v").toRealPath(), error.file!!.toRealPath())
        assertEquals(3, error.line)
    }

    @Test
    fun `lint of a correct module passes`() {
        val context = project("module top(input a, output b);\n  assign b = ~a;\nendmodule\n")
        assertNull(service.run(context, false, {}, Cancellation.NONE))
    }

    @Test
    fun `simulation writes a VCD that the reader reads back, and the testbench's messages name its file`() {
        // clk toggles every 5 time units and the testbench finishes at 100, so the dump must reach
        // at least time 100; ${'$'} keeps Kotlin from treating $dumpfile and the others as
        // templates.
        val context = project(
            "module top(input clk, output reg [1:0] count);\n  initial count = 0;\n  always @(posedge clk) count <= count + 1;\nendmodule\n",
            """
            module tb;
              reg clk = 0;
              wire [1:0] count;
              top dut(.clk(clk), .count(count));
              always #5 clk = ~clk;
              initial begin
                ${'$'}dumpfile("tb.vcd");
                ${'$'}dumpvars(0, tb);
                #100 ${'$'}finish;
              end
            endmodule
            """.trimIndent(),
        )
        val lines = mutableListOf<String>()
        val vcd = service.run(context, true, { lines += it }, Cancellation.NONE)
        assertTrue(lines.any { "tb.sv:" in it && "${'$'}finish" in it }, lines.joinToString("\n"))
        assertEquals(context.buildDirectory.resolve("simulation.vcd"), vcd)
        val wave = VcdReader.read(vcd!!)
        assertTrue(wave.endTime >= 100, "end time ${wave.endTime}")
        // The name is matched on .count after any bit-range suffix is cut off, so it doesn't
        // depend on the scope prefix the reader keeps.
        val count = wave.signals.first { it.name.substringBefore('[').endsWith(".count") }
        assertEquals(2, count.width)
        assertTrue(Files.size(vcd) > 0)
    }
}
