package cysara.ep4ce6

/** A load on the wire at position pos. */
class NlspcLoad(val name: String, val on: Boolean, val pos: Double, val mult: Double)
