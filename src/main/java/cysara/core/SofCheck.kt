package cysara.core

import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.readText
import cysara.CysaraBundle

/** Whether a compile left behind a bitstream that actually carries this source. */
object SofCheck {

    /**
     * Every problem found with the compile result; empty when there is none.
     */
    fun problems(
        outputs: Path,
        revision: String,
        startedMillis: Long,
        sources: List<Path>,
        log: List<String>,
    ): List<String> {
        val problems = mutableListOf<String>()

        val sof = outputs.resolve("$revision.sof")
        if (!Files.isRegularFile(sof)) {
            problems += CysaraBundle.message("core.quartus.sof.missing", revision)
        } else {
            if (Files.size(sof) == 0L) {
                problems += CysaraBundle.message("core.quartus.sof.empty")
            }
            // Any source written after this bitstream means it no longer carries
            // the hardware being reasoned about.
            val newestSource = sources.filter { Files.exists(it) }
                .maxOfOrNull { Files.getLastModifiedTime(it).toMillis() } ?: 0L
            // Sources that no longer exist are ignored; with none left, newestSource is 0 and this
            // never fires.
            if (Files.getLastModifiedTime(sof).toMillis() < newestSource) {
                problems += CysaraBundle.message("core.quartus.sof.stale")
            }
            // A bitstream older than this compile (with 2 s of slack) came from another run.
            if (Files.getLastModifiedTime(sof).toMillis() < startedMillis - 2_000) {
                problems += CysaraBundle.message("core.quartus.sof.foreign")
            }
        }

        // Error-level lines in the log.
        val errors = log.count { Regex("""^Error(?: \(\d+\))?:""").containsMatchIn(it) }
        if (errors > 0) problems += CysaraBundle.message("core.quartus.log.errors", errors.toString())

        // The fit summary must exist and report success; the flow report, if present,
        // must report success too.
        val fitSummary = outputs.resolve("$revision.fit.summary")
        // A missing fit summary counts as a failed fit, while a missing flow report is tolerated.
        if (!Files.isRegularFile(fitSummary) ||
            !fitSummary.readText().contains("Fitter Status : Successful")) {
            problems += CysaraBundle.message("core.quartus.fitter.failed")
        }
        val flowReport = outputs.resolve("$revision.flow.rpt")
        if (Files.isRegularFile(flowReport) &&
            !"""Flow Status\s*;\s*Successful""".toRegex().containsMatchIn(flowReport.readText())) {
            problems += CysaraBundle.message("core.quartus.flow.failed")
        }
        return problems
    }
}
