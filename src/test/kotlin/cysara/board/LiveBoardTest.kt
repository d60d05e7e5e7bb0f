/*
 * Builds a live board outside the IDE for a one-line design in which led = ~key. It loads the
 * project, maps pins from the qsf and starts InteractiveSimulator with a LiveBinding chain and the
 * layout's clock. It then wraps the simulator in LiveBoard. Wiring canvas.onKey to LiveBoard.press
 * makes a synthetic key press take the same path as a click. Frames are pulled with nextFrame, and
 * pin 87's duty is read from the latest one.
 */
package cysara.board

import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals
import org.junit.jupiter.api.io.TempDir
import cysara.core.BoardCatalog
import cysara.core.BoardLayout
import cysara.core.BoardMapping
import cysara.core.Cancellation
import cysara.core.DefaultProcessRunner
import cysara.core.InteractiveSimulator
import cysara.core.LiveBinding
import cysara.core.LiveBoard
import cysara.core.ProjectContext
import cysara.core.ToolLocator
import cysara.core.ToolSettings
import cysara.core.constraintPins

/** The live board as the board view starts it (LiveBoards.getOrStart): real Verilator, a key press lights an LED. */
class LiveBoardTest {
    @TempDir
    lateinit var root: Path

    @Test
    fun `pressing a key on the live board lights the LED the design drives`() {
        val project = root.resolve("p").createDirectories()
        project.resolve("top.v").writeText("module top(input clk, input key, output led);\n    assign led = ~key;\nendmodule\n")
        val qsf = project.resolve("pins.qsf")
        qsf.writeText("set_location_assignment PIN_23 -to clk\nset_location_assignment PIN_88 -to key\nset_location_assignment PIN_87 -to led\n")
        val file = project.resolve("p.cysara.json")
        file.writeText("""{"boardId": "know-n3010", "sources": ["top.v"], "constraints": "pins.qsf"}""")
        val context = ProjectContext.load(file, BoardCatalog.bundled)
        val layout = BoardLayout.bundled("know-n3010")!!
        val mapping = BoardMapping(layout, constraintPins(qsf.readText(), cst = false))

        val canvas = BoardCanvas(layout)
        canvas.mapping = mapping
        val board = LiveBoard(
            layout, mapping,
            InteractiveSimulator.start(
                context, DefaultProcessRunner(), ToolLocator(ToolSettings()), {}, Cancellation.NONE,
                { LiveBinding(mapping, it).chain() }, { LiveBoard.clockFor(layout, mapping, it) },
            ),
        )
        // use closes the board when the block ends, even if an assertion throws.
        board.use {
            it.start()
            canvas.setLive(true)
            canvas.onKey = { c, down, latch -> it.press(c, down, latch) }
            val key = layout.components.single { c -> c.id == "key1" }
            // Two frames are advanced after each change, and the assertion reads the state after
            // the second.
            it.nextFrame(); it.nextFrame()
            assertEquals(0.0, it.frame!!.duty("87", '1'))       // released: led = ~key = 0
            // The key is pressed with latch false, as a single click on a key reports.
            canvas.onKey(key, true, false)
            it.nextFrame(); it.nextFrame()
            assertEquals(1.0, it.frame!!.duty("87", '1'))       // pressed (active low): led lit
        }
    }
}
