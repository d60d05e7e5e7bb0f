/*
 * Works out which toolchain parts a project needs, reports whether each part is installed,
 * outdated or missing, and installs parts on request. For Verilator and openFPGALoader, state
 * checks a managed install first. It falls back to locating every tool the part lists only when no
 * managed copy is present. YoWASP is judged only by its resolved directory. isInstalled and
 * missing build on state, and install runs each part's installer inside InstallLog under the
 * lowercased part name.
 */
package cysara.core

import java.io.FileNotFoundException
import cysara.CysaraBundle

object ToolchainSetup {
  fun state(part: ToolchainPart, settings: ToolSettings) = when (part) {
    ToolchainPart.VERILATOR -> ManagedVerilator.find()?.let {
      if (it.isCurrent()) PartState.INSTALLED else PartState.OUTDATED
    } ?: if (allToolsFound(settings, part)) PartState.INSTALLED else PartState.MISSING
    ToolchainPart.OPENFPGALOADER -> ManagedOpenFpgaLoader
      .root(settings)
      .takeIf { ManagedOpenFpgaLoader.isInstalled(it) }
      ?.let { if (ManagedOpenFpgaLoader.isCurrent(it)) PartState.INSTALLED else PartState.OUTDATED }
      ?: if (allToolsFound(settings, part)) PartState.INSTALLED else PartState.MISSING
    ToolchainPart.YOWASP -> {
      val root = settings.resolvedYowaspDirectory
      when {
        !Yowasp.isInstalled(root) -> PartState.MISSING
        // An existing install without the open flow counts as outdated, not missing, so
        // reinstalling upgrades it.
        Yowasp.hasOpenFlow(root) && Yowasp.isCurrent(root) -> PartState.INSTALLED
        else -> PartState.OUTDATED
      }
    }
  }

  fun isInstalled(part: ToolchainPart, settings: ToolSettings) =
    state(part, settings) == PartState.INSTALLED

  fun missing(
    settings: ToolSettings, parts: List<ToolchainPart> = ToolchainPart.entries,
  ): List<ToolchainPart> = parts.filterNot { isInstalled(it, settings) }

  fun needed(project: ProjectContext) = buildList {
    add(ToolchainPart.VERILATOR)
    if (
      project.board.backend == "gowin" ||
        (CycloneOpenFlow.supports(project.board) &&
          project.definition.cycloneCompiler == CycloneOpenFlow.OPEN)
    ) add(ToolchainPart.YOWASP)
    // Every backend except "virtual" gets openFPGALoader.
    if (project.board.backend != "virtual") add(ToolchainPart.OPENFPGALOADER)
  }

  fun install(
    part: ToolchainPart, settings: ToolSettings, runner: ProcessRunner,
    output: (String) -> Unit, cancellation: Cancellation,
  ) {
    InstallLog.run(part.name.lowercase(), output) { log ->
      when (part) {
        ToolchainPart.VERILATOR ->
          ManagedVerilator.install(ManagedVerilator.defaultRoot, log, cancellation)
        ToolchainPart.OPENFPGALOADER ->
          ManagedOpenFpgaLoader.install(settings, log, cancellation)
        ToolchainPart.YOWASP -> {
          val tools = ToolLocator(settings)
          // A non-blank uv override must resolve; otherwise fall back to discovery.
          val uv = settings.overrides["uv"]?.takeIf { it.isNotBlank() }?.let { chosen ->
            tools.find("uv")
              ?: throw FileNotFoundException(CysaraBundle.message("tools.uv.invalid", chosen))
          } ?: tools.find("uv")
          // uv stays null when there is no override and discovery finds nothing.
          Yowasp.install(
            runner, settings.resolvedYowaspDirectory, log, cancellation,
            uv = uv,
          )
        }
      }
    }
  }

  private fun allToolsFound(settings: ToolSettings, part: ToolchainPart): Boolean {
    val tools = ToolLocator(settings)
    // For a part whose tool list is empty, all returns true, so the part counts as found.
    return part.tools.all { tools.find(it) != null }
  }
}
