package cysara.core

import java.io.IOException
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.time.Duration
import java.time.Instant
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.io.path.deleteRecursively
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.name
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import cysara.CysaraBundle

/**
 * Locates or installs the Node.js that runs JS/TS MCP servers.
 *
 * CysaRa installs only the official, SHA-256-verified build from nodejs.org,
 * and only when no usable Node exists. Resolution order: a Node already on
 * PATH wins, then a Node CysaRa manages from an earlier install, then nothing.
 *
 * Download and checksum mechanics go through [ToolPackage]; the latest
 * version's checksums come from nodejs.org's SHASUMS256.txt.
 */
object NodeRuntime {

  data class Install(val npx: Path, val version: String, val managed: Boolean) {
    val major: Int get() = majorOf(version) ?: 0
  }

  data class Release(val version: String, val packages: Map<String, ToolPackage>)

  private const val DIST = "https://nodejs.org/dist"

  /** Archive suffix of the official build for each host platform. */
  private val FILES = mapOf(
    "darwin-arm64" to "darwin-arm64.tar.gz",
    "darwin-x64" to "darwin-x64.tar.gz",
    "linux-arm64" to "linux-arm64.tar.gz",
    "linux-x64" to "linux-x64.tar.gz",
    "windows-arm64" to "win-arm64.zip",
    "windows-x64" to "win-x64.zip",
  )

  fun release(version: String, sha256: Map<String, String>): Release = Release(
    version,
    FILES.mapNotNull { (key, file) ->
      val sha = sha256[key] ?: return@mapNotNull null
      key to ToolPackage(
        version, key,
        "$DIST/v$version/node-v$version-$file",
        sha, "https://github.com/nodejs/node/blob/v$version/LICENSE"
      )
    }.toMap()
  )

  // --- managed location ----------------------------------------------------

  fun managedRoot(settings: ToolSettings): Path = ManagedPaths.root(settings).resolve("node")

  fun managedHome(settings: ToolSettings, version: String): Path =
    managedRoot(settings).resolve("v${version.removePrefix("v")}")

  fun npxIn(directory: Path): Path? {
    val names = if (Host.isWindows) listOf("npx.cmd", "npx.exe") else listOf("npx")
    return names.map { directory.resolve(it) }.firstOrNull { Files.isRegularFile(it) }
  }

  private fun installAt(home: Path): Install? {
    if (!Files.isDirectory(home)) return null
    // Takes the first node-v* directory. npx sits under bin on macOS and Linux and at the top
    // level on Windows.
    val dist = home.listDirectoryEntries("node-v*").firstOrNull { Files.isDirectory(it) } ?: return null
    val npx = npxIn(dist.resolve("bin")) ?: npxIn(dist) ?: return null
    return Install(npx, home.name, managed = true)
  }

  /** CysaRa-managed installs, newest first. */
  fun managedInstalls(settings: ToolSettings): List<Install> {
    val root = managedRoot(settings)
    if (!Files.isDirectory(root)) return emptyList()
    return root.listDirectoryEntries("v*")
      .mapNotNull { installAt(it) }
      .sortedWith { a, b -> compareVersions(b.version, a.version) }
  }

  fun managed(settings: ToolSettings): Install? = managedInstalls(settings).firstOrNull()

  internal fun majorOf(version: String): Int? =
    version.trim().removePrefix("v").substringBefore('.').toIntOrNull()

  internal fun compareVersions(a: String, b: String): Int {
    fun parts(v: String) = v.trim().removePrefix("v").split('.').map { it.toIntOrNull() ?: 0 }
    val x = parts(a)
    val y = parts(b)
    for (i in 0 until maxOf(x.size, y.size)) {
      // Missing or non-numeric parts count as 0, so "24.1" equals "24.1.0" and "v24.2" > "24.10"
      // is false (2 < 10).
      val c = (x.getOrElse(i) { 0 }).compareTo(y.getOrElse(i) { 0 })
      if (c != 0) return c
    }
    return 0
  }

  /** `node --version` next to [npx]; a found version is cached per path. */
  fun versionOf(npx: Path, runner: ProcessRunner = DefaultProcessRunner()): String? {
    // Only successful probes are cached; a failed or timed-out run is retried on the next call.
    versions[npx]?.let { return it }
    val node = npx.parent.resolve(if (Host.isWindows) "node.exe" else "node")
    if (!Files.isRegularFile(node)) return null
    val lines = ArrayList<String>()
    val result = runCatching {
      runner.run(ToolCommand(node.toString(), listOf("--version"), npx.parent), { line ->
        synchronized(lines) { lines.add(line) }
      }, Cancellation.NONE, java.time.Duration.ofSeconds(15))
    }.getOrNull() ?: return null
    if (result.exitCode != 0) return null
    // The first output line that looks like "v<number>..." is taken, so stray banner lines before
    // it are ignored.
    val version = lines.map { it.trim() }.firstOrNull {
      it.startsWith("v") && majorOf(it) != null
    } ?: return null
    versions[npx] = version
    return version
  }

  private val versions = ConcurrentHashMap<Path, String>()

  /**
   * Resolves the Node to use: the first Node in [directories] of at least
   * [MIN_MAJOR] wins over a managed one; managed is only a fallback.
   */
  fun find(
    settings: ToolSettings,
    directories: List<Path>,
    probe: (Path) -> String? = { versionOf(it) },
  ): Install? {
    for (dir in directories) {
      val npx = npxIn(dir) ?: continue
      val version = probe(npx) ?: continue
      // An unparseable version counts as major 0 and is skipped. A PATH Node older than MIN_MAJOR
      // never wins, even if no managed one exists.
      if ((majorOf(version) ?: 0) >= MIN_MAJOR) return Install(npx, version, managed = false)
    }
    return managed(settings)
  }

  // --- update --------------------------------------------------------------

  /** Release line whose newest version is installed. */
  const val LINE = 24
  const val MIN_MAJOR = 22

  /** Pinned release with known checksums, used when the latest can't be fetched. */
  val FALLBACK: Release = release(
    "24.22.1", mapOf(
      "darwin-arm64" to "89c682593d76cd44233fa53b1563264e7de9cbb189cad169135c5b4fadfbc0a7",
      "darwin-x64" to "d132557e7ee2b85af08b0c8c34338e65c6430f2238d01f727728ef42dc83b035",
      "linux-arm64" to "33c37be234ba8bee041961047b19160f4d7d0f164e8e246f78bdd10feff148b3",
      "linux-x64" to "eb6728e77c576a35162c122c45ccadf224d89ff00abc8dae46cc2897c6002d7c",
      "windows-arm64" to "a0c807319fede24c4a0d8f84564c82a619bd313b16b10c007c383c2609e99171",
      "windows-x64" to "d2046d28c2c3dcd211ac5145c0bf30e2047ef9dfb306693c8c6e2eccd8b95fa5",
    )
  )

  fun httpGet(url: String): String {
    val client = HttpClient.newBuilder()
      .followRedirects(HttpClient.Redirect.NORMAL)
      .connectTimeout(Duration.ofSeconds(15))
      .build()
    val response = client.send(
      HttpRequest.newBuilder(URI(url)).timeout(Duration.ofSeconds(30)).GET().build(),
      HttpResponse.BodyHandlers.ofString()
    )
    if (response.statusCode() !in 200..299) throw IOException("$url: HTTP ${response.statusCode()}")
    return response.body()
  }

  /** SHA-256s parsed from nodejs.org's SHASUMS256.txt, restricted to [FILES]'s builds. */
  internal fun checksums(shasums: String, version: String): Map<String, String> {
    val byFile = shasums.lines().mapNotNull { line ->
      val parts = line.trim().split(Regex("\\s+"))
      // Only lines of exactly "<64 hex> <filename>" are kept. Uppercase hex or extra columns drop
      // the line.
      if (parts.size != 2 || !Regex("[0-9a-f]{64}").matches(parts[0])) return@mapNotNull null
      parts[1] to parts[0]
    }.toMap()
    // Platforms whose archive isn't listed are left out; latest() returns null only when none
    // match.
    return FILES.mapNotNull { (key, file) ->
      byFile["node-v$version-$file"]?.let { key to it }
    }.toMap()
  }

  /** Newest version of major [line] listed by nodejs.org's index.json. */
  internal fun latestVersion(indexJson: String, line: Int = LINE): String? =
    Json.Default.parseToJsonElement(indexJson).jsonArray
      .map { it.jsonObject["version"]!!.jsonPrimitive.content.removePrefix("v") }
      .filter { majorOf(it) == line }
      .maxWithOrNull { a, b -> compareVersions(a, b) }

  /**
   * Newest release of [LINE] from nodejs.org (index.json + SHASUMS256.txt),
   * null on any failure or when no build matches.
   */
  fun latest(fetch: (String) -> String = ::httpGet): Release? = runCatching {
    val version = latestVersion(fetch("$DIST/index.json")) ?: return null
    val release = release(version, checksums(fetch("$DIST/v$version/SHASUMS256.txt"), version))
    // A release with no checksummed builds is treated as unavailable rather than installed without
    // verification.
    release.takeIf { it.packages.isNotEmpty() }
  }.getOrNull()

  /**
   * Why Node can't run on this host, if it can't. On Linux, when the glibc
   * loader is missing the official builds won't start; musl hosts get their
   * own message. Returns null where the loader exists or off Linux.
   *
   * [platform] and [root] allow checking another host layout.
   */
  internal fun unsupportedReason(
    platform: String = ToolPackages.hostPlatform,
    root: Path = Paths.get("/")
  ): String? {
    if (!platform.startsWith("linux-")) return null
    // Any non-arm64 Linux platform is checked against the x86-64 loader path.
    val loader = if (platform == "linux-arm64") "lib/ld-linux-aarch64.so.1"
    else "lib64/ld-linux-x86-64.so.2"
    if (Files.exists(root.resolve(loader))) return null
    // Musl is detected only by an ld-musl-* file under lib; without it the message reports missing
    // glibc.
    val musl = root.resolve("lib").let {
      Files.isDirectory(it) && it.listDirectoryEntries("ld-musl-*").isNotEmpty()
    }
    return cysara.CysaraBundle.message(if (musl) "core.node.musl" else "core.node.no.glibc")
  }

  private fun installRelease(
    settings: ToolSettings,
    release: Release,
    output: (String) -> Unit,
    cancellation: Cancellation
  ): Install {
    unsupportedReason()?.let { throw InvalidDataException(it) }
    val pkg = release.packages[ToolPackages.hostPlatform]
      ?: throw InvalidDataException(cysara.CysaraBundle.message("core.node.unsupported", ToolPackages.hostPlatform))
    val home = managedHome(settings, release.version)
    // An existing complete install at this version is reused as is. A partial one, with no node-v*
    // dir or no npx, is wiped so the archive unpacks into an empty home.
    installAt(home)?.let { return it }
    if (Files.exists(home)) home.deleteRecursively()
    Files.createDirectories(home.parent)
    // The random UUID keeps concurrent or leftover downloads from colliding. The finally removes
    // the archive even when download or install throws.
    val archive = Paths.get(System.getProperty("java.io.tmpdir"),
      "cysara-node-${UUID.randomUUID()}-${pkg.url.substringAfterLast('/')}")
    try {
      output(cysara.CysaraBundle.message("core.node.downloading", release.version))
      ToolPackages.download(pkg, archive, output, cancellation)
      ToolPackages.install(pkg, archive, home, output, cancellation)
    } finally {
      Files.deleteIfExists(archive)
    }
    return installAt(home) ?: throw InvalidDataException(cysara.CysaraBundle.message("core.node.broken"))
  }

  /**
   * Installs the newest Node unless a managed one already exists. PATH is
   * not touched.
   */
  fun install(
    settings: ToolSettings,
    output: (String) -> Unit,
    cancellation: Cancellation,
    fetch: (String) -> String = ::httpGet
  ): Install = synchronized(installing) {
    // This check runs inside the lock, so two callers racing to install end with one download; the
    // second returns the first's result.
    managed(settings)?.let { return it }
    // When index.json or SHASUMS256.txt can't be fetched, the pinned FALLBACK release is used, so
    // an offline first install still gets a checksummed build.
    val release = latest(fetch) ?: FALLBACK
    val installed = InstallLog.run("node", output) { sink ->
      installRelease(settings, release, sink, cancellation)
    }
    stamp(settings)
    installed
  }

  // --- update --------------------------------------------------------------

  private val installing = Any()
  private val CHECK_EVERY = java.time.Duration.ofHours(24)

  private fun stampFile(settings: ToolSettings) =
    managedRoot(settings).resolve(".last-check")

  private fun stamp(settings: ToolSettings) {
    runCatching {
      val root = managedRoot(settings)
      Files.createDirectories(root)
      stampFile(settings).writeText(Instant.now().toString())
    }
  }

  private fun checkedRecently(settings: ToolSettings, now: Instant): Boolean =
    runCatching {
      // A missing, unreadable or unparseable stamp counts as not checked, so the update proceeds.
      java.time.Duration.between(Instant.parse(stampFile(settings).readText().trim()), now) < CHECK_EVERY
    }.getOrDefault(false)

  /** Installs a newer Node when available; null when nothing was installed. */
  fun update(
    settings: ToolSettings,
    output: (String) -> Unit,
    cancellation: Cancellation,
    fetch: (String) -> String = ::httpGet,
    now: Instant = Instant.now(),
    onPath: (current: Install, updated: Install) -> Unit = ::movePath,
  ): Install? = synchronized(installing) {
    val installs = managedInstalls(settings)
    val current = installs.firstOrNull() ?: return null

    // Only the newest managed install is kept.
    for (old in installs.drop(1)) runCatching { managedHome(settings, old.version).deleteRecursively() }

    // The stamp is written only after a successful fetch, so a failed lookup is retried on the
    // next call instead of waiting 24 hours.
    if (checkedRecently(settings, now)) return null
    val release = latest(fetch) ?: return null
    stamp(settings)

    // Installs are named after their home directory, "v24.1.0", while releases carry "24.1.0"; the
    // prefix is stripped so both compare as numbers. A newer or equal current version means
    // nothing is installed.
    val requested = compareVersions(release.version, current.version.removePrefix("v"))
    if (requested <= 0) return null
    val updated = InstallLog.run("node", output) { sink ->
      installRelease(settings, release, sink, cancellation)
    }
    // Best-effort: a PATH-write failure must not fail the update.
    runCatching { onPath(current, updated) }
    updated
  }

  /** Repoints the PATH entry only if the user added it via [NodePath]. */
  private fun movePath(current: Install, updated: Install) {
    // Users who put their own Node on PATH keep it; only an entry CysaRa added moves.
    if (NodePath.isAdded(current.npx.parent)) NodePath.add(updated.npx.parent)
  }
}
