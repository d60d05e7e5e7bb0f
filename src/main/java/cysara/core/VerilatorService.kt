package cysara.core

import cysara.CysaraBundle
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.time.Duration
import kotlin.io.path.listDirectoryEntries

class VerilatorService(private val runner: ProcessRunner, private val tools: ToolLocator) {

  /**
   * Runs the design through verilator. In lint mode (`simulation = false`) it
   * elaborates with `--lint-only --timing` and returns null; in simulation mode it
   * builds and runs the declared testbench, returning the copied VCD, or null when
   * the testbench wrote none. `overrides` are handed to the staged project. Throws on
   * any verilator or testbench failure; `output` receives the captured lines. The
   * testbench run is limited by the definition's simulation timeout, `timeout` applies
   * to the verilator step.
   */
  fun run(project: ProjectContext, simulation: Boolean, output: (String) -> Unit, cancellation: Cancellation,
          overrides: Map<Path, String> = emptyMap(), timeout: Duration? = null): Path? {
    // Validation happens before anything is staged or built, so a bad definition fails without
    // touching the build directory.
    project.validate(simulation)
    if (simulation) Files.createDirectories(project.buildDirectory)
    StagedProject(project, simulation, overrides).use { staged ->
      val args = if (simulation) mutableListOf(
        "--cc", "--exe", "--main", "--timing", "-Wno-fatal",
        "--top-module", project.definition.testbenchTop,
        "--trace", "--Mdir", "obj_dir",
      ) else mutableListOf("--lint-only", "--timing", "-Wno-fatal", "--top-module", project.definition.top)
      staged.includes.mapTo(args) { "-I$it" }
      project.definition.defines.mapTo(args) { "-D$it" }
      args += staged.sources

      // Set by the log callback when any line starts with "%Error", so a nonzero exit is reported
      // as a design problem rather than a tool failure.
      var designErrors = false
      val log: (String) -> Unit = { line ->
        if (line.startsWith("%Error")) designErrors = true
        output(staged.mapOutput(line))
      }
      // Simulation builds an executable named "simulation" in obj_dir; lint only elaborates, so
      // verilator runs directly.
      val build = if (simulation) VerilatorBuild(runner, tools).build(
        staged.root, args, "simulation", log, cancellation, timeout,
      ) else runner.run(tools.command("verilator", args, staged.root), log, cancellation, timeout)
      if (build.exitCode != 0) throw IOException(CysaraBundle.message(
        if (designErrors) "core.verilator.design.failed"
        else if (simulation) "core.simulate.verilator.failed" else "core.lint.verilator.failed",
        build.exitCode.toString(),
      ))
      if (!simulation) { output(CysaraBundle.message("core.lint.done")); return null }

      val executable = staged.root.resolve("obj_dir")
        .resolve(if (Host.isWindows) "simulation.exe" else "simulation")
      // The testbench gets its own timeout from the definition; the `timeout` argument covers only
      // the verilator step.
      val run = try {
        runner.run(
          ToolCommand(executable.toString(), emptyList(), staged.root, tools.environmentVariables()),
          { output(staged.mapOutput(it)) }, cancellation, Duration.ofSeconds(project.definition.simulationTimeoutSeconds.toLong()),
        )
      } catch (_: TimeoutException) {
        // The rethrow replaces the message with a localized one.
        throw TimeoutException(CysaraBundle.message("core.simulate.timeout"))
      }
      if (run.exitCode != 0) throw IOException(CysaraBundle.message("core.simulate.testbench.failed", run.exitCode.toString()))

      // Only the first VCD found in the staged root is kept; none at all is a successful run that
      // yields no trace.
      val source = staged.root.listDirectoryEntries("*.vcd").firstOrNull()
        ?: run {
          output(CysaraBundle.message("core.simulate.no.vcd"))
          return null
        }
      val target = project.buildDirectory.resolve("simulation.vcd")
      // Copying out before the staged project is closed keeps the trace after the staging root is
      // disposed, and it overwrites the previous run's file.
      Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING)
      output(CysaraBundle.message("core.simulate.done"))
      return target
    }
  }
}
