/*
 * Holds read-only values given to its constructor for one iclass: bounds, point count and spacing,
 * precomputed constants, and two per-point arrays.
 */
package cysara.ep4ce6

class NlspcParam(
val iclass: Int, @Suppress("unused") val min: Double, @Suppress("unused") val max: Double,
@Suppress("unused") val nDatapoints: Int, val datapointDelta: Double,
val halfOfMinPlusMax: Double, @Suppress("unused") val invDelta: Double, val neginvDelta: Double,
val maxPointRange: DoubleArray, val pointValues: DoubleArray)
