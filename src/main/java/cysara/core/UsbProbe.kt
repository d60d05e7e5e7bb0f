package cysara.core

import cysara.CysaraBundle

// A probe as enumerated over USB.
data class UsbProbe(
  val bus: String,
  val device: String,
  val vidPid: String,
  val probeType: String,
  val manufacturer: String,
  val serial: String,
  val product: String,
) {
  /**
   * Leading zeros are dropped, so "001" and "005" give "1:5"; a non-numeric field throws
   * NumberFormatException.
   */
  val busDevice get() = "${bus.toInt()}:${device.toInt()}"

  val isFtdi get() = vidPid.startsWith("0x0403:", ignoreCase = true)

  override fun toString(): String {
    val name = "$manufacturer $product".trim()
    val ids = if (serial.isNotEmpty()) CysaraBundle.message("core.probe.serial", serial)
    else CysaraBundle.message("core.probe.no.serial")
    return "$name  ·  $ids  ·  USB $busDevice  ·  $vidPid"
  }

  companion object {
    // Parse a USB scan table. The table is aligned on its header row and
    // fields may be empty, so it is column-sliced rather than split on
    // whitespace.
    fun parseScan(lines: Iterable<String>): List<UsbProbe> {
      val probes = mutableListOf<UsbProbe>()
      var cols: List<Int>? = null
      for (raw in lines) {
        val line = raw.trimEnd()
        val active = cols
        if (active == null) {
          if (line.startsWith("Bus") && line.contains("vid:pid")) {
            // Column starts are taken from where each header name sits in the header row; a row's
            // field runs to the next header's offset.
            cols = headers.map { line.indexOf(it) }
            if (cols.any { it < 0 }) return probes // layout we don't understand
          }
          continue
        }
        // Only lines starting with bus, device and a 0xVVVV:0xPPPP pair are rows; other lines
        // after the header are skipped.
        if (!row.containsMatchIn(line)) continue
        fun col(i: Int) = line.substring(
          minOf(active[i], line.length),
          if (i + 1 < active.size) minOf(active[i + 1], line.length) else line.length,
        ).trim()
        probes.add(UsbProbe(col(0), col(1), col(2), col(3), col(4), col(5), col(6)))
      }
      return probes
    }

    private val headers = listOf(
      "Bus", "device", "vid:pid", "probe_type", "manufacturer", "serial", "product",
    )
    private val row = Regex("""^\s*\d+\s+\d+\s+0x[0-9a-fA-F]{4}:0x[0-9a-fA-F]{4}""")
  }
}
