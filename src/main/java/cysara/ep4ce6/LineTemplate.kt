package cysara.ep4ce6

/** Interconnect line template: a keyed line with its length, coefficients and per-load entries. */
class LineTemplate(
    val key: String,
    val len: Double,
    val r: Double,
    val c: Double,
    val loads: List<Triple<String, Double, Double>>)
