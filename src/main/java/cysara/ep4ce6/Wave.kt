package cysara.ep4ce6

/** A sampled waveform: sample times [t] and values [v]. */
class Wave(val t: DoubleArray, val v: DoubleArray)
