package cysara.ep4ce6

/** A loaded NLSPC arc-fit grid. */
class NlspcCache(
    val driverModel: Int, val inputTransition: Int, val wireTransition: Int,
    val vdd: Double, val vthresh: Double, val endSimVoltageFrac: Double,
    val nWireFrags: Int, val invNWireFrags: Double,
    val nParams: Int, val startOfParamClasses: IntArray,
    val params: List<NlspcParam>,
    val nGridHardXnaughts: Int,
    val hardParams: DoubleArray,
    val xnaught: DoubleArray,
    val hashSize: IntArray, val maxGridpointIndex: IntArray,
    val roots: Array<NlspcKdNode?>,
    val firstSoftParam: IntArray, val lastSoftParam: IntArray,
    val useTreeCache: Int, val useFullInterpolation: Int,
    val useCombinedWaveformCircuitPartgrid: Int,
    val correlationWaveFactors: DoubleArray, val correlationFactor: Double,
)
