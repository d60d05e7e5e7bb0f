/*
 * Pairs a signal name with an optional attached waveform signal; its display text is always that
 * name.
 */
package cysara.wave

import cysara.core.WaveSignal

class SignalNode(val name: String) {
    var signal: WaveSignal? = null
    override fun toString() = signal?.let { sig ->
        if (sig.width > 1) "$name" else name
    } ?: name
}
