package cysara.run

import java.nio.file.Path
import cysara.core.Diagnostic
import cysara.core.ProjectContext

/** Everything a finished job left behind. */
data class JobResult(
    val job: CysaraJob,
    val exitCode: Int,
    val lines: List<String>,
    val truncated: Boolean,
    val diagnostics: List<Diagnostic>,
    /** The VCD a simulation wrote, when it produced one. */
    val vcd: Path?,
    val durationMs: Long,
    val context: ProjectContext,
)
