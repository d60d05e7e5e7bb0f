package cysara.core

// Decodes a byte stream as UTF-8, holding back a trailing partial sequence
// until its next bytes arrive. Carriage returns are normalized to newlines,
// and other control characters become visible middots.
class Utf8Stream {
  private var pending = ByteArray(0)

  fun decode(bytes: ByteArray): String {
    val all = pending + bytes
    var cut = all.size
    // Walk at most 3 bytes back to the sequence start; if its declared length
    // doesn't fit in what we have, hold it all back.
    for (back in 1..minOf(3, all.size)) {
      val b = all[all.size - back].toInt() and 0xFF
      if (b and 0xC0 == 0x80) continue // continuation byte, keep walking
      val len = when {
        b and 0xE0 == 0xC0 -> 2
        b and 0xF0 == 0xE0 -> 3
        b and 0xF8 == 0xF0 -> 4
        else -> 1
      }
      // Example: E2 82 at the end gives back=2 and len=3, so both bytes wait for the next read.
      if (len > back) cut = all.size - back
      break
    }
    // A trailing "\r" may be the first half of a CRLF split across reads;
    // hold it back so the pair is normalized together.
    if (cut > 0 && all[cut - 1] == '\r'.code.toByte()) cut--
    pending = all.copyOfRange(cut, all.size)
    val text = String(all, 0, cut, Charsets.UTF_8)
    return buildString {
      for (i in text.indices) {
        val c = text[i]
        when {
          // A lone "\r" becomes "\n"; in "\r\n" only the "\n" is kept, so each pair yields one
          // newline.
          c == '\r' -> if (text.getOrNull(i + 1) != '\n') append('\n')
          c == '\n' || c == '\t' -> append(c)
          c < ' ' || c == '\u007F' -> append('·')
          else -> append(c)
        }
      }
    }
  }
}
