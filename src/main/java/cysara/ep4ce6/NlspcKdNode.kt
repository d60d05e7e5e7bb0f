package cysara.ep4ce6

/** A node of a cache kd-tree. */
class NlspcKdNode(
    val splitDim: Int,
    val nCorners: Int,
    val splitVal: Double,
    val minParams: DoubleArray,
    val maxParams: DoubleArray,
    val leaves: List<DoubleArray>,
) {
    /**
     * Children are set after construction, while the trees are decoded.
     */
    var left: NlspcKdNode? = null
    var right: NlspcKdNode? = null
}
