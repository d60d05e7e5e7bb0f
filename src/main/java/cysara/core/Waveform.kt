/*
 * Parsed waveform: timescale text, final time, and every signal.
 */
package cysara.core

data class Waveform(
    val timescale: String,
    val endTime: Long,
    val signals: List<WaveSignal>,
)
