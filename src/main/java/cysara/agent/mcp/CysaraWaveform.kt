/*
 * Reads the VCD file and passes its parsed contents, with the signal, time-range and change-limit
 * filters, to the agent's waveform report.
 */
package cysara.agent.mcp

import java.nio.file.Path
import cysara.agent.CysaraAgentTools
import cysara.core.ProjectContext
import cysara.core.VcdReader

/**
 * maxChanges is clamped to 1..2000 before use, so 0 becomes 1 and 5000 becomes 2000.
 */
fun cysaraWaveform(
    vcd: Path?,
    ctx: ProjectContext,
    signals: List<String>,
    from: Long?,
    to: Long?,
    maxChanges: Int,
): CysaraAgentTools.WaveformReport =
    CysaraAgentTools.waveformReport(vcd!!, ctx, VcdReader.read(vcd), signals, from, to, maxChanges.coerceIn(1, 2000))
