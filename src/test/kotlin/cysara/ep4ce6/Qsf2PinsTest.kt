/*
 * Parses one QSF text with Qsf2Pins.parse and turns it, with toPins, into a pin map for three
 * ports plus the list of lines it didn't use.
 */
package cysara.ep4ce6

import kotlin.test.Test
import kotlin.test.assertEquals

class Qsf2PinsTest {
    @Test
    fun qsfAssignmentsBecomePinsAndOptions() {
        val q = Qsf2Pins.parse(
            """
            # comment
            set_global_assignment -name DEVICE EP4CE6E22C8
            set_global_assignment -name TOP_LEVEL_ENTITY blink
            set_global_assignment -name CYCLONEII_RESERVE_NCEO_AFTER_CONFIGURATION "USE AS REGULAR IO"
            set_global_assignment -name STRATIX_DEVICE_IO_STANDARD "3.3-V LVTTL"
            set_location_assignment PIN_23 -to clk
            set_location_assignment PIN_87 -to "led[0]"
            set_location_assignment PIN_86 -to led\[1\]
            set_instance_assignment -name IO_STANDARD "2.5 V" -to led[*]
            set_instance_assignment -name FAST_OUTPUT_REGISTER ON -to led[0]
            set_instance_assignment -name SLEW_RATE 2 -to led[1]
            set_location_assignment PIN_1 -to nothere
            set_global_assignment -name OPTIMIZATION_MODE BALANCED
            """.trimIndent()
        )
        assertEquals("blink", q.top)
        assertEquals("EP4CE6E22C8", q.device)
        // led[*] in the IO_STANDARD line applies to both led bits, while clk, which has no
        // instance standard, is listed under io33, matching the global 3.3-V LVTTL line. A
        // location for a port outside the list and an unhandled global option come back as ignored
        // lines, in input order.
        val (pins, ignored) = Qsf2Pins.toPins(q, listOf("clk", "led[0]", "led[1]"))
        assertEquals("23", pins["clk"])
        // The quoted "led[0]" and the escaped led\[1\] both resolve to the plain port names.
        assertEquals("87", pins["led[0]"])
        assertEquals("86", pins["led[1]"])
        assertEquals(mapOf("led[0]" to "2.5 V", "led[1]" to "2.5 V"), pins["iostd"])
        assertEquals(listOf("clk"), pins["io33"])
        assertEquals(listOf("led[0]"), pins["fast_output_register"])
        // The numeric slew rate comes back as a BigInteger, not an Int.
        assertEquals(mapOf("led[1]" to 2.toBigInteger()), pins["slew"])
        assertEquals(true, pins["nceo_regular_io"])
        assertEquals(
            listOf("set_location_assignment PIN_1 -to nothere", "set_global_assignment -name OPTIMIZATION_MODE BALANCED"),
            ignored,
        )
    }
}
