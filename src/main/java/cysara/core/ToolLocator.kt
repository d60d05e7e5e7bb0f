/*
 * Resolves the executable for a named tool by checking a fixed chain of locations, and builds the
 * environment those tools are launched with. find walks the chain in priority order and stops at
 * the first hit: a user override, managed Verilator, the suite directory, a managed openFPGALoader
 * folder, YoWASP, the host PATH plus macOS extras, and finally a uv runtime. candidates walks
 * nearly the same chain but keeps every distinct hit with a source label. command joins require
 * and environmentVariables, so a launched tool sees a PATH led by the same directories it was
 * found in.
 */
package cysara.core

import java.io.File
import java.nio.file.Files
import java.nio.file.Paths
import java.time.Duration
import java.util.concurrent.CancellationException

import cysara.CysaraBundle

class ToolLocator(val settings: ToolSettings) {
  fun find(name: String): String? {
    // A non-blank override is final: if it is not a regular file, find returns null without trying
    // any later location.
    val override = settings.overrides[name]?.takeIf { it.isNotBlank() }
    if (override != null) {
      return Paths.get(override).takeIf { Files.isRegularFile(it) }?.toAbsolutePath()?.normalize()?.toString()
    }
    if (name == "verilator") ManagedVerilator.find()?.let { return it.executable.toString() }
    // The suite's bin subdirectory is searched before the suite root itself.
    search(listOf(settings.suiteDirectory).filter { it.isNotBlank() }.flatMap { listOf(Paths.get(it, "bin").toString(), it) }, name)?.let { return it }
    if (name == "openFPGALoader") {
      val managedDirs = ManagedPaths.openFpgaLoaderDirectory(settings).let { listOf(it.resolve("bin").toString(), it.toString()) }
      search(managedDirs, name)?.let { return it }
    }
    Yowasp.find(settings.resolvedYowaspDirectory, name)?.let { return it }
    // macOS extras come after the host PATH, and distinct keeps the first occurrence, so PATH
    // order wins.
    val systemDirs = (Host.path + if (Host.isMac) listOf("/opt/homebrew/bin", "/usr/local/bin", "/usr/bin") else emptyList()).filter { it.isNotBlank() }.distinct()
    search(systemDirs, name)?.let { return it }
    if (name == "uv") return UvRuntime.find(UvRuntime.defaultHome())?.toString()
    return null
  }
  fun candidates(name: String): List<ToolCandidate> {
    val result = mutableListOf<ToolCandidate>()
    fun add(source: String, path: String?) {
      // The first source to report a path keeps it, so an executable found both in the suite and
      // on PATH is labelled "OSS CAD Suite" only.
      if (path != null && result.none { it.path == path }) result += ToolCandidate(source, path)
    }
    if (name == "verilator") add("CYSARA", ManagedVerilator.find()?.executable?.toString())
    add("OSS CAD Suite", search(listOf(settings.suiteDirectory).filter { it.isNotBlank() }.flatMap { listOf(Paths.get(it, "bin").toString(), it) }, name))
    if (name == "openFPGALoader") {
      val managed = ManagedPaths.openFpgaLoaderDirectory(settings)
      add("CYSARA", search(listOf(managed.resolve("bin").toString(), managed.toString()), name))
    }
    add("YoWASP", Yowasp.find(settings.resolvedYowaspDirectory, name))
    for (directory in (Host.path + if (Host.isMac) listOf("/opt/homebrew/bin", "/usr/local/bin", "/usr/bin") else emptyList()).filter { it.isNotBlank() }.distinct()) {
      add(if (directory.startsWith("/opt/homebrew")) "Homebrew" else "PATH", search(listOf(directory), name))
    }
    if (name == "uv") add("CYSARA", UvRuntime.find(UvRuntime.defaultHome())?.toString())
    return result
  }
  /**
   * Returns the managed build only when find would pick it, so an override for verilator makes
   * this null.
   */
  fun managedVerilator(): ManagedVerilator? = ManagedVerilator.find()?.takeIf { find("verilator") == it.executable.toString() }
  fun require(name: String): String = find(name) ?: throw MissingToolException(name)
  fun environmentVariables(): Map<String, String> {
    val directories = mutableListOf<String>()
    if (settings.suiteDirectory.isNotBlank()) {
      directories += Paths.get(settings.suiteDirectory, "bin").toString()
      directories += Paths.get(settings.suiteDirectory, "lib").toString()
    }
    Yowasp.find(settings.resolvedYowaspDirectory, "gowin_pack")?.let { directories += Paths.get(it).parent.toString() }
    // Only managed openFPGALoader directories that exist are added.
    directories += ManagedPaths.openFpgaLoaderDirectory(settings).let { listOf(it.resolve("bin").toString(), it.toString()) }.filter { Files.isDirectory(Paths.get(it)) }
    directories += settings.overrides.values.filter { it.isNotBlank() }.mapNotNull { Paths.get(it).parent?.toString() }
    if (Host.isMac) directories += listOf("/opt/homebrew/bin", "/usr/local/bin")
    // The inherited PATH goes last, so every directory above takes precedence over it.
    directories += System.getenv("PATH").orEmpty()
    // With Map plus the right side wins, so a PATH in the Verilator environment replaces the one
    // built here.
    return mapOf("PATH" to directories.joinToString(File.pathSeparator), "PYTHONNOUSERSITE" to "1") + (managedVerilator()?.environment ?: emptyMap())
  }
  fun command(tool: String, args: List<String>, directory: java.nio.file.Path): ToolCommand = ToolCommand(require(tool), args, directory, environmentVariables())
  companion object {
    val knownTools = listOf("yosys", "nextpnr-himbaechel", "gowin_pack", "verilator", "openFPGALoader", "make", "c++", "uv")
    fun version(runner: ProcessRunner, tool: String, path: String, cancellation: Cancellation): String {
      // No version probe is run for gowin_pack, and the result is an empty string.
      if (tool == "gowin_pack") return ""
      val lines = mutableListOf<String>()
      try {
        // Appends are made under the list's lock, so they stay serialized if output arrives from
        // more than one thread.
        runner.run(ToolCommand(path, listOf(if (tool == "openFPGALoader") "--Version" else "--version"), Paths.get(System.getProperty("java.io.tmpdir"))), { synchronized(lines) { lines += it } }, cancellation, Duration.ofSeconds(60))
      } catch (_: TimeoutException) {
        return CysaraBundle.message("core.process.no.response")
      } catch (error: CancellationException) {
        throw error
      } catch (_: Exception) {
        return CysaraBundle.message("core.process.cannot.run")
      }
      // For output "> setup", "", "  yosys banner  " this yields "yosys banner"; no usable line
      // gives "".
      return lines.filterNot { it.startsWith('>') || it.contains("might take a while") }
        .map(String::trim)
        .firstOrNull { it.isNotEmpty() }
        .orEmpty()
    }
    // Directories are tried in order and each host suffix within a directory, returning the first
    // regular file as an absolute normalized path.
    internal fun search(directories: Iterable<String>, name: String): String? {
      for (directory in directories.filter { it.isNotBlank() }) {
        for (suffix in Host.executableSuffixes) {
          val candidate = Paths.get(directory, name + suffix)
          if (Files.isRegularFile(candidate)) return candidate.toAbsolutePath().normalize().toString()
        }
      }
      return null
    }
  }
}
