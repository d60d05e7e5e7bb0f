package cysara.ep4ce6

/** Result of an evaluation driven by [drv]. */
class NlspcEval(
    val rw: DoubleArray, val rise: Boolean, val wireRise: Boolean,
    val out: DoubleArray, val cf: Double, val drv: String,
)
