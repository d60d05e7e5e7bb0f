package cysara.qsf

/** One port of the top module, as the constraint file sees it. */
data class TopPort(val name: String, val direction: String?, val width: Int?) {
  /** The nets a constraint can name: `clk`, or `ADSP[0]` … `ADSP[n]`. */
  val bits: List<String> get() =
      if (width == null || width == 1) listOf(name) else (0 until width).map { "$name[$it]" }

  /** True when a constraint's `-to` token could legitimately target this port. */
  fun accepts(signal: String): Boolean {
    val base = signal.substringBefore('[')
    if (base != name) return false
    val bit = signal.substringAfter('[', "").substringBefore(']')
    // Both "clk" and "clk[*]" match regardless of width.
    if (bit.isEmpty() || bit == "*") return true          // a bare name or a wildcard
    // A non-numeric index such as a parameter name is accepted; a numeric one must be below width,
    // so ADSP[4] fails for width 4.
    return bit.toIntOrNull()?.let { width == null || it < width } ?: true
  }
}
