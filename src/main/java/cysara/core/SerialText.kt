package cysara.core

/** Text conversions for the serial console. */
object SerialText {
    enum class LineEnding(val bytes: ByteArray) { NONE(byteArrayOf()), LF(byteArrayOf(0x0A)), CR(byteArrayOf(0x0D)), CRLF(byteArrayOf(0x0D, 0x0A)) }
    /**
     * A newline is added after each 0A byte, so the hex view breaks where the text had line ends.
     */
    fun hex(bytes: ByteArray): String = buildString { bytes.forEach { append("%02X ".format(it.toInt() and 0xFF)); if (it.toInt() == 0x0A) append('\n') } }
    /** Encodes the text as UTF-8 and appends the chosen line ending. */
    fun outgoing(text: String, ending: LineEnding): ByteArray = text.toByteArray(Charsets.UTF_8) + ending.bytes
}
