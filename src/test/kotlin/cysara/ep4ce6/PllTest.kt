package cysara.ep4ce6

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class PllTest {
    @Test
    fun choosesExactDividersWithTheVcoInRange() {
        // 50 MHz in, outputs of 100 MHz (2/1) and 25 MHz (1/2)
        val p = Pll.choose(listOf(2 to 1, 1 to 2))
        // The 50 MHz input period in picoseconds: 1 / 50 MHz = 20 ns = 20000 ps.
        val tIn = 20000.0
        // f_out = 50 MHz * M / (N * C)
        assertEquals(50 * p.M, 100 * p.N * p.C[0])
        assertEquals(50 * p.M, 25 * p.N * p.C[1])
        // K = 2 is preferred whenever it fits; its VCO period window is 1538..3333 ps
        assertEquals(2, p.K)
        // The VCO period is the input period scaled by N/M, in the same picoseconds as the window.
        assertTrue(tIn * p.N / p.M in 1538.0..3333.0)
        val rows = Pll.settings(0, p, listOf(0, 1))
        assertEquals(1, rows["FAST_PLL|PLL_VCO_DIVIDE_BY_2|-1|0"])
        assertEquals(15, rows["FAST_PLL|PLL_OUTPUT_COUNTER_HIGH_COUNTER|4|0"])
    }
}
