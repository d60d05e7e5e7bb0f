package cysara.ep4ce6

/** A wire driven by [drv], with the loads on it and its wave. */
class NlspcCircuit(
    val drv: String,
    val dpos: Double,
    val len: Double,
    val r: Double,
    val c: Double,
    val loads: List<NlspcLoad>,
    val meas: Int,
    val wave: Wave,
)
