package cysara.run

import com.intellij.openapi.project.Project
import java.nio.file.Path
import cysara.CysaraBundle
import cysara.agent.AgentAsk
import cysara.core.Diagnostic

/** The label of the ask-the-agent link. */
val ASK_AI: String get() = CysaraBundle.message("agent.ask.link")

/**
 * Hands the distinct file-bound diagnostics from the last run log under [root] to the agent.
 * Does nothing when there are none.
 */
fun askAboutLastRun(project: Project, root: Path) {
    val lines = runCatching {
        // The log path is fixed under root, independent of the context's configured build
        // directory.
        root.resolve("build/last-run.log").toFile().readLines()
    }.getOrDefault(emptyList())
    // Diagnostics without a file are dropped and duplicates are removed.
    val diagnostics = lines.mapNotNull { Diagnostic.parse(it, root) }.filter { it.file != null }.distinct()
    if (diagnostics.isEmpty()) return
    // The title of the first job named in the log, if any.
    val job = lines.firstNotNullOfOrNull { line -> CysaraJob.entries.firstOrNull { it.title in line }?.title }
    AgentAsk.ask(project, AgentAsk.message(diagnostics, root, job))
}
