package cysara.serial

import cysara.core.SerialText
import cysara.core.Utf8Stream
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals

/** What the serial monitor shows of the bytes it receives, and what it sends. */
class SerialTextTest {
    @Test
    fun `characters and line ends split across reads come out whole, and a sent line gets its ending`() {
        val stream = Utf8Stream()
        val bytes = "héllo €\r\nok\r".toByteArray(Charsets.UTF_8)
        // "€" is E2 82 AC and "\r\n" is one line end: the reads end inside both.
        val euro = bytes.indexOf(0xE2.toByte())
        val cr = bytes.indexOf('\r'.code.toByte())
        // The three reads are: through E2, then through the "\r", then the rest. The "\r" is held
        // back in case "\n" follows, so the trailing "\r" is not shown yet.
        val text = listOf(0..euro, euro + 1..cr, cr + 1 until bytes.size)
            .joinToString("") { stream.decode(bytes.copyOfRange(it.first, it.last + 1)) }
        assertEquals("héllo €\nok", text)
        // The held-back "\r" alone is a line end; control characters show as dots.
        assertEquals("\n·", stream.decode(byteArrayOf(0x01)))

        // "hi" is 68 69, and CRLF appends 0D 0A.
        assertContentEquals(byteArrayOf(0x68, 0x69, 0x0D, 0x0A), SerialText.outgoing("hi", SerialText.LineEnding.CRLF))
    }
}
