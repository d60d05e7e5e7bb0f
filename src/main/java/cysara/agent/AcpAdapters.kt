/*
 * Resolves, installs, launches and cleans up ACP adapter agents that ship either as npm packages
 * or as downloaded binaries. install holds a per-id lock. If the entry for the pinned version
 * already resolves, it returns that entry. Otherwise it builds a fresh install in a uniquely named
 * temporary folder, moves that folder into the versioned home, and resolves the entry again. Entry
 * lookup trusts package.json for npm installs and the marker file for binaries, so a version
 * mismatch reads as not installed. command turns a resolved entry into argv plus environment, and
 * prune and remove delete folders by name prefix.
 */
package cysara.agent

import com.intellij.util.io.Decompressor
import java.io.IOException
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.time.Duration
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.io.path.deleteRecursively
import kotlin.io.path.isRegularFile
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.name
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import cysara.CysaraBundle
import cysara.core.Cancellation
import cysara.core.DefaultProcessRunner
import cysara.core.Downloads
import cysara.core.Host
import cysara.core.InstallLog
import cysara.core.InvalidDataException
import cysara.core.ManagedPaths
import cysara.core.ProcessRunner
import cysara.core.ToolCommand
import cysara.core.ToolSettings
import cysara.core.sha256

/**
 * Installs ACP adapter agents (npm packages or downloaded binaries) into managed directories.
 *
 * Managed root: `<cysara root>/acp/`. Each adapter is keyed by its short name plus pinned version
 * (`<short name>@<version>/`). Install runs into a temporary directory and is moved into place on success,
 * so failures don't leave a half-built install behind. npm adapters are launched with the `node` found
 * alongside `npx`.
 */
object AcpAdapters {
  /**
   * Written last by installBinary and read by binaryEntry to confirm the installed version; npm
   * installs rely on package.json instead.
   */
  private const val MARKER = "cysara-agent.json"
  /**
   * One lock object per kind.id, created on first install and kept for the process lifetime, so
   * two installs of the same adapter never overlap.
   */
  private val locks = ConcurrentHashMap<String, Any>()

  fun root(settings: ToolSettings): Path = ManagedPaths.root(settings).resolve("acp")

  private fun shortName(kind: AgentKind): String = kind.npx?.packageName?.substringAfterLast('/') ?: kind.id

  fun folderName(kind: AgentKind): String = "${shortName(kind)}@${kind.version}"

  fun home(settings: ToolSettings, kind: AgentKind): Path = root(settings).resolve(folderName(kind))

  fun packageDir(home: Path, npm: AgentDistribution.Npx): Path = home.resolve("node_modules").resolve(npm.packageName)

  /** Local entry file for the pinned version in [home], or null when missing or a different version. */
  fun entry(home: Path, kind: AgentKind): Path? = when (val d = kind.distribution) {
    is AgentDistribution.Npx -> npmEntry(home, kind, d)
    is AgentDistribution.Binary -> binaryEntry(home, kind, d)
    else -> null
  }

  private fun npmEntry(home: Path, kind: AgentKind, npm: AgentDistribution.Npx): Path? {
    val pkg = packageDir(home, npm)
    // Any read or parse failure, or JSON that is not an object, yields null and so counts as not
    // installed.
    val json = runCatching { Json.parseToJsonElement(pkg.resolve("package.json").readText()).jsonObject }.getOrNull() ?: return null
    // Only an exact version match is accepted, so an older package in the same folder triggers a
    // reinstall.
    if ((json["version"] as? JsonPrimitive)?.content != kind.version) return null
    // A string bin is the single executable; an object bin prefers the key equal to the unscoped
    // package name and otherwise takes its first value.
    val bin = when (val b = json["bin"]) {
      is JsonPrimitive -> b.content
      is JsonObject -> ((b[npm.packageName.substringAfterLast('/')] ?: b.values.firstOrNull()) as? JsonPrimitive)?.content
      else -> null
    } ?: return null
    // normalize collapses segments like "./" in the bin path; the result is null unless it names
    // an existing regular file.
    return pkg.resolve(bin).normalize().takeIf { it.isRegularFile() }
  }

  private fun binaryEntry(home: Path, kind: AgentKind, binary: AgentDistribution.Binary): Path? {
    // A missing or unreadable marker means the binary install never completed.
    val marker = runCatching { Json.parseToJsonElement(home.resolve(MARKER).readText()).jsonObject }.getOrNull() ?: return null
    if ((marker["version"] as? JsonPrimitive)?.content != kind.version) return null
    return command(home, binary)?.takeIf { it.isRegularFile() }
  }

  private fun command(home: Path, binary: AgentDistribution.Binary): Path? {
    // A leading "./" is stripped, so "./bin/agent" becomes home/bin/agent.
    val path = home.resolve(binary.cmd.removePrefix("./")).normalize()
    // A blank cmd, a path that normalizes outside home (such as "../x"), or home itself gives
    // null.
    return path.takeIf { binary.cmd.isNotBlank() && it.startsWith(home.normalize()) && it != home.normalize() }
  }

  fun installed(settings: ToolSettings, kind: AgentKind): Path? = entry(home(settings, kind), kind)

  /** The node binary in the same directory as [npx]. */
  fun nodeIn(npx: Path): Path = npx.parent.resolve(if (Host.isWindows) "node.exe" else "node")

  /** The npm CLI in the same directory as [npx]. */
  fun npmIn(npx: Path): Path = npx.parent.resolve(if (Host.isWindows) "npm.cmd" else "npm")

  /** argv + extra env for launching the adapter; npm adapters run their script with the node next to [npx]. */
  fun command(kind: AgentKind, entry: Path, npx: Path?): Pair<List<String>, Map<String, String>> = when (val d = kind.distribution) {
    is AgentDistribution.Npx -> {
      // npm adapters cannot launch without npx; a null here throws IllegalArgumentException with
      // message "npx".
      val node = requireNotNull(npx) { "npx" }
      (listOf(nodeIn(node).toString(), entry.toString()) + d.args) to (d.env + ("PATH" to AcpAgent.nodePath(node)))
    }
    is AgentDistribution.Binary -> (listOf(entry.toString()) + d.args.filterNot { a -> d.dropArgsPrefix.any(a::startsWith) }) to d.env
    else -> throw IllegalArgumentException(kind.id)
  }

  /**
   * Installs the package spec into prefix/node_modules, which is where packageDir and npmEntry
   * later look.
   */
  fun installArguments(prefix: Path, npm: AgentDistribution.Npx): List<String> =
    listOf("install", "--prefix", prefix.toString(), "--no-audit", "--no-fund", "--no-save", "--loglevel=error", npm.spec)

  fun install(
    settings: ToolSettings, kind: AgentKind, npx: Path?,
    output: (String) -> Unit = {},
    cancellation: Cancellation = Cancellation.NONE, runner: ProcessRunner = DefaultProcessRunner(),
  ): Path = synchronized(locks.computeIfAbsent(kind.id) { Any() }) {
    // Even on the fast path, other versions are pruned before the existing entry is returned.
    installed(settings, kind)?.also { prune(settings, kind); return@synchronized it }
    prune(settings, kind)
    // The output callback given by InstallLog.run, not the caller's, is passed on to installNew.
    InstallLog.run("agent-${folderName(kind)}", output) {
      installNew(settings, kind, npx, it, cancellation, runner)
    }
  }

  private fun installNew(
    settings: ToolSettings, kind: AgentKind, npx: Path?,
    output: (String) -> Unit, cancellation: Cancellation, runner: ProcessRunner,
  ): Path {
    output("${kind.id} ${kind.version}")
    val root = Files.createDirectories(root(settings))
    // The ".install-<folder>" prefix lets prune and remove find temp folders left behind by
    // crashes.
    val temp = Files.createDirectories(root.resolve(".install-${folderName(kind)}-${UUID.randomUUID()}"))
    try {
      when (val d = kind.distribution) {
        // Missing and Uvx distributions are rejected; the finally block still deletes the empty
        // temp folder.
        null -> throw IOException(CysaraBundle.message("agent.registry.unsupported", kind))
        is AgentDistribution.Npx -> installNpm(temp, kind, d, requireNotNull(npx) { "npx" }, output, cancellation, runner)
        is AgentDistribution.Binary -> installBinary(root, temp, kind, d, output, cancellation)
        is AgentDistribution.Uvx -> throw IOException(CysaraBundle.message("agent.registry.uvx"))
      }
      val home = home(settings, kind)
      // A stale folder with the same name must go first, because the move below does not replace
      // it.
      if (Files.exists(home)) home.deleteRecursively()
      // temp and home both sit under root, so the atomic rename stays within one directory tree.
      Files.move(temp, home, StandardCopyOption.ATOMIC_MOVE)
      // Both install paths have already checked the built files, and this lookup is re-run against
      // the moved folder.
      return entry(home, kind)!!
    } finally {
      // After a successful move temp no longer exists; cleanup errors are swallowed so they cannot
      // mask the original exception.
      runCatching { if (Files.exists(temp)) temp.deleteRecursively() }
    }
  }

  private fun installNpm(
    temp: Path, kind: AgentKind, npm: AgentDistribution.Npx, npx: Path,
    output: (String) -> Unit, cancellation: Cancellation, runner: ProcessRunner,
  ) {
    // Keep the tail of npm's output to build the failure message instead of just reporting an exit code.
    val lines = ArrayList<String>()
    // The line callback may run on another thread, hence the lock on lines; npm is given at most
    // ten minutes.
    val result = runner.run(
      ToolCommand(npmIn(npx).toString(), installArguments(temp, npm), temp, mapOf("PATH" to AcpAgent.nodePath(npx))),
      { line -> synchronized(lines) { lines.add(line) }; output(line) },
      cancellation, Duration.ofMinutes(10),
    )
    // Exit code 0 is not enough: the pinned version's entry must also resolve inside temp.
    if (result.exitCode != 0 || entry(temp, kind) == null) {
      // Only the last five lines go into the error message.
      val tail = synchronized(lines) { lines.takeLast(5).joinToString("\n") }
      throw IOException(CysaraBundle.message("agent.adapter.npm.failed", result.exitCode, tail))
    }
  }

  private fun installBinary(
    root: Path, temp: Path, kind: AgentKind, binary: AgentDistribution.Binary,
    output: (String) -> Unit, cancellation: Cancellation,
  ) {
    // The checksum must be exactly 64 hex characters, so an empty or malformed value fails before
    // anything is downloaded.
    if (!(binary.sha256.length == 64 && binary.sha256.all { it.isDigit() || it.lowercaseChar() in 'a'..'f' }))
      throw InvalidDataException(CysaraBundle.message("core.packages.sha.required"))
    // Resolved against temp, so a cmd escaping the install folder is rejected up front.
    val target = command(temp, binary) ?: throw InvalidDataException(CysaraBundle.message("agent.registry.command.bad", binary.cmd))
    val uri = URI(binary.archive)
    // Lowercased for extension checks, so ".../Agent.TAR.GZ" gives "agent.tar.gz".
    val name = uri.path.substringAfterLast('/').lowercase()
    // The download goes to root, not temp, so it is never moved along with the install.
    val file = root.resolve(".download-${UUID.randomUUID()}-$name")
    try {
      // Progress is reported in whole MiB; for example, 5,000,000 bytes shows as 4.
      Downloads.fetch(uri, file, cancellation, 4L * 1024 * 1024) { bytes ->
        output(CysaraBundle.message("core.packages.downloaded", (bytes / (1024 * 1024)).toString()))
      }
      // The hex comparison ignores case, so an uppercase digest in the registry still matches.
      if (!sha256(file).equals(binary.sha256, ignoreCase = true))
        throw InvalidDataException(CysaraBundle.message("core.packages.sha.mismatch"))
      cancellation.check()
      output(CysaraBundle.message("core.packages.extracting"))
      if (name.endsWith(".zip")) Decompressor.Zip(file).withZipExtensions().extract(temp)
      else if (listOf(".tar.gz", ".tgz", ".tar.bz2", ".tbz2", ".tar.xz", ".tar").any { name.endsWith(it) })
        Decompressor.Tar(file).extract(temp)
      else {
        // Any other file type is treated as the executable itself and copied to the cmd path.
        Files.createDirectories(target.parent)
        Files.copy(file, target)
      }
    } finally {
      // The archive is deleted whether extraction succeeds or fails.
      Files.deleteIfExists(file)
    }
    // Extraction must have produced the cmd file, or the install is rejected.
    if (!Files.isRegularFile(target)) throw InvalidDataException(CysaraBundle.message("agent.registry.command.missing", binary.cmd))
    // The returned flag is ignored; Windows needs no executable bit.
    if (!Host.isWindows) target.toFile().setExecutable(true)
    // The marker is written only after every check has passed, so its presence means the install
    // completed.
    temp.resolve(MARKER).writeText(buildJsonObject {
      put("id", kind.id); put("version", kind.version)
    }.toString())
  }

  /**
   * The set removes duplicates when the short name equals the id.
   */
  private fun prefixes(kind: AgentKind): List<String> = setOf(shortName(kind), kind.id).map { "$it@" }

  /** Remove every version of this adapter (and stray install dirs) except the pinned one. */
  fun prune(settings: ToolSettings, kind: AgentKind) {
    // If no managed root exists, there is nothing to prune.
    val root = root(settings).takeIf(Files::isDirectory) ?: return
    val names = prefixes(kind)
    // Matches "<name>@..." folders and ".install-<name>@..." temp folders but keeps the current
    // pinned folder; each deletion failure is ignored.
    root.listDirectoryEntries()
      .filter { f -> names.any { n -> f.name.startsWith(n) || f.name.startsWith(".install-$n") } && f.name != folderName(kind) }
      .forEach { runCatching { it.deleteRecursively() } }
  }

  /** Remove every installed version of this adapter (and stray install dirs). */
  fun remove(settings: ToolSettings, kind: AgentKind) {
    // The same matching as prune, except that the pinned folder is deleted too.
    val root = root(settings).takeIf(Files::isDirectory) ?: return
    val names = prefixes(kind)
    root.listDirectoryEntries()
      .filter { f -> names.any { n -> f.name.startsWith(n) || f.name.startsWith(".install-$n") } }
      .forEach { runCatching { it.deleteRecursively() } }
  }
}
