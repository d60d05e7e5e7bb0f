/*
 * Reads a small VCD through VcdReader and checks the signals' readout text and edge search.
 */
package cysara.wave

import cysara.core.VcdReader
import java.io.StringReader
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

/** The viewer's readout and edge jumps, on signals read from a VCD dump as Simulate writes it. */
class WaveSignalTest {
    /**
     * clk goes 0, 1, 0, 1, 0 at times 0, 5, 10, 15, 20; count is xxxx from 0, 0000 from 5 and 1010
     * from 15.
     */
    private val vcd = """
        ${'$'}timescale 1ns ${'$'}end
        ${'$'}scope module tb ${'$'}end
        ${'$'}var wire 1 ! clk ${'$'}end
        ${'$'}var reg 4 " count [3:0] ${'$'}end
        ${'$'}upscope ${'$'}end
        ${'$'}enddefinitions ${'$'}end
        #0
        0!
        bxxxx "
        #5
        1!
        b0000 "
        #10
        0!
        #15
        1!
        b1010 "
        #20
        0!
    """.trimIndent()

    @Test
    fun `readout shows bits as they are and binary buses in hex, and edges follow the clock`() {
        val wave = VcdReader.read(StringReader(vcd))
        val clk = wave.signals.single { it.name == "tb.clk" }
        val count = wave.signals.single { it.name == "tb.count[3:0]" }

        assertEquals("1", clk.displayAt(7))
        assertEquals("xxxx", count.displayAt(2))
        assertEquals("0x0", count.displayAt(5))
        assertEquals("0xA", count.displayAt(17))

        // Edges are searched strictly after or before the given time. From 5, the next rise is 15,
        // not 5, and back from 15 the last rise is 5. count's change from 0000 to 1010 at 15
        // counts as rising.
        assertEquals(15L, clk.edge(5, rising = true, forward = true))
        assertEquals(10L, clk.edge(15, rising = false, forward = false))
        assertEquals(5L, clk.edge(15, rising = true, forward = false))
        assertNull(clk.edge(15, rising = true, forward = true))
        assertEquals(15L, count.edge(5, rising = true, forward = true))
    }
}
