package cysara.agent.mcp

import com.intellij.mcpserver.mcpFail
import cysara.CysaraBundle
import cysara.agent.CysaraAgentTools
import cysara.core.Cancellation
import cysara.core.DefaultProcessRunner
import cysara.core.OpenFpgaProgrammer
import cysara.run.CysaraJobLock
import cysara.settings.CysaraToolSettings

/** Scans for probes and picks the preferred one from the tool settings:
 *  by serial first, then by bus/device. Failures are reported through mcpFail. */
suspend fun detectProbe(): CysaraAgentTools.ProbeReport {
    // Busy is reported as a tool failure rather than queuing behind the running job.
    if (!CysaraJobLock.tryAcquire()) mcpFail(CysaraBundle.message("job.busy"))
    try {
        val probes = OpenFpgaProgrammer(DefaultProcessRunner(), CysaraToolSettings.getInstance().locator())
            .scan({}, Cancellation.NONE)
        val recorded = CysaraToolSettings.getInstance().tools
        // A blank recorded serial or bus/device never matches, so empty settings pick no probe.
        val preferred = probes.firstOrNull {
            recorded.probeSerial.isNotBlank() && it.serial == recorded.probeSerial
        } ?: probes.firstOrNull {
            recorded.probeBusDevice.isNotBlank() && it.busDevice == recorded.probeBusDevice
        }
        // Finding no matching probe is a normal result, not a tool failure.
        return CysaraAgentTools.ProbeReport(
            probes.map { it.toString() },
            preferred?.toString() ?: CysaraBundle.message("mcp.probe.none"),
        )
    } catch (e: Exception) {
        mcpFail(e.message ?: e.toString())
    } finally {
        CysaraJobLock.release()
    }
}
