/*
 * Locates, installs, checks, launches and drives a Quartus Lite toolchain through a QuartusHost,
 * which may run tools natively or under Wine. Every tool path comes from binDirectory, which
 * prefers the configured setting, then a detected native installation, then the host's managed
 * directory. install holds the prefix lock while it prepares Wine, runs the unattended installer,
 * checks the required files and runs quartus_sh. A marker file records an unfinished install so
 * the next attempt can wipe it first. compile writes the project files, compiles and converts to
 * SVF under the same lock, and writes a receipt only if the project fingerprint is unchanged
 * afterwards.
 */
package cysara.core

import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.time.Duration
import kotlin.io.path.ExperimentalPathApi
import kotlin.io.path.deleteRecursively
import kotlin.io.path.div
import kotlin.io.path.invariantSeparatorsPathString
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.readText
import kotlin.io.path.writeText
import cysara.CysaraBundle

/** A Quartus Lite installation reached through a [QuartusHost]. */
@OptIn(ExperimentalPathApi::class)
class QuartusInstall(
    val host: QuartusHost,
    private val runner: ProcessRunner = DefaultProcessRunner(),
) {
    /** Creates an installation hosted in the given Wine runtime. */
    constructor(wine: WineRuntime, runner: ProcessRunner = DefaultProcessRunner()) : this(
        WineQuartusHost(wine),
        runner,
    )

    /** A native installation found on this machine, looked up only when no directory is configured. */
    private val detected: Path? by lazy {
        // Only a native host with no configured directory searches for an installation. Because
        // the value is lazy, the result of the first lookup is kept even if the settings change
        // later.
        if (host is NativeQuartusHost && configured == null) QuartusLocator.find(host.settings) else null
    }

    /**
     * Recomputed on every access in this order: configured, detected, managed. For example, a
     * setting of "  " trims to empty, so the detected or managed directory is used.
     */
    val binDirectory: Path
        get() = configured ?: detected ?: host.managedBinDirectory

    /**
     * Re-reads the setting each time, and treats blank or whitespace-only text as unset.
     */
    private val configured: Path?
        get() = host.settings.quartusBinDirectory.trim().takeIf { it.isNotEmpty() }?.let(Path::of)

    /**
     * Two levels above the managed bin directory, so "/m/a/b/bin" gives "/m/a". This whole tree is
     * deleted when an earlier install was left unfinished.
     */
    private val managedHome: Path
        get() = host.managedBinDirectory.resolve("../..").normalize()

    /** Returns the `.exe` for [name] under [binDirectory]. */
    fun binary(name: String): Path = binDirectory.resolve("$name.exe")

    /**
     * Lives in the host root. It exists only while an install is running or after one failed.
     */
    private val marker: Path
        get() = host.root.resolve("quartus.partial")

    /**
     * Null for any host other than WineQuartusHost, so Wine-only steps are skipped there.
     */
    private val wine: WineRuntime?
        get() = (host as? WineQuartusHost)?.wine

    /**
     * Entries are resolved against binDirectory, so relative entries can reach outside it. Returns
     * the entries that do not exist, and an empty list means none are missing.
     */
    fun missingFiles(): List<String> = REQUIRED.filterNot { Files.exists(binDirectory.resolve(it)) }

    /**
     * A Wine host also needs a Wine executable, so its files alone are not enough. A host that is
     * neither native nor Wine-backed never counts as installed.
     */
    fun isInstalled(): Boolean = (wine?.executable() != null || host is NativeQuartusHost) &&
        missingFiles().isEmpty()

    /** Runs the unattended setup and checks that the required files are present afterwards. */
    fun install(
        installerDirectory: Path,
        output: (String) -> Unit,
        cancellation: Cancellation,
    ) {
        // InstallLog supplies the sink, and every later step of the install writes to that sink
        // instead of straight to output.
        InstallLog.run("quartus", output) { sink -> installLogged(installerDirectory, sink, cancellation) }
    }

    private fun installLogged(
        installerDirectory: Path,
        output: (String) -> Unit,
        cancellation: Cancellation,
    ) {
        output("installer=$installerDirectory bin=$binDirectory")
        // A user-configured bin directory means the tools are managed outside this class, so the
        // install is refused.
        val existingTools = configured != null
        if (existingTools) {
            throw IOException(CysaraBundle.message("core.quartus.bin.configured"))
        }
        // Takes the first setup executable that matches the glob in the listing order. A missing
        // setup or a missing cyclone .qdz fails before any lock is taken.
        val setup = installerDirectory.listDirectoryEntries("QuartusLiteSetup-*.exe").firstOrNull()
            ?: throw FileNotFoundException(
                CysaraBundle.message("core.quartus.setup.missing", installerDirectory),
            )
        if (installerDirectory.listDirectoryEntries("cyclone-*.qdz").isEmpty()) {
            throw FileNotFoundException(CysaraBundle.message("core.quartus.qdz.missing"))
        }
        // compile takes the same lock on host.root, so installs and compiles in one prefix do not
        // overlap.
        PrefixLock.acquire(host.root).use { _ ->
            try {
                // On Wine hosts, the runtime and prefix are prepared and checked before any
                // Quartus file is looked at.
                wine?.run {
                    install(output, cancellation)
                    initPrefix(output, cancellation)
                    verifyVersion(cancellation)
                }
                // return@use leaves only the lock block, so the finally still runs host.cleanup.
                if (isInstalled()) {
                    output(CysaraBundle.message("core.quartus.already.installed"))
                    return@use
                }
                // Configured directories were rejected above, so this differs only when a detected
                // native installation supplies binDirectory. The managed location is then left
                // alone, even if files were reported missing.
                if (binDirectory != host.managedBinDirectory) {
                    output(CysaraBundle.message("core.quartus.already.installed"))
                    return@use
                }
                // managedHome may not exist yet, so the free-space check climbs to the nearest
                // existing ancestor. For example, with /a/b/c and /a/b missing and /a present, /a
                // is checked.
                var existingHome = managedHome
                while (!Files.exists(existingHome) && existingHome.parent != null) {
                    existingHome = existingHome.parent
                }
                // QUARTUS_REQUIRED_BYTES is 5 × 1024³ = 5,368,709,120 bytes.
                WineRuntime.requireFreeSpace(existingHome, QUARTUS_REQUIRED_BYTES)
                // A leftover marker means an earlier install stopped partway, so its tree is
                // removed before the retry.
                if (Files.exists(marker)) {
                    output(CysaraBundle.message("core.quartus.cleanup"))
                    managedHome.deleteRecursively()
                }
                Files.createDirectories(host.root)
                // Written before the installer starts and deleted only after the file check and
                // verifyRuns pass, so any exception or cancellation leaves it behind.
                marker.writeText("")
                Files.createDirectories(managedHome.parent)
                StageLog("quartus-setup", output).use { log ->
                    log.sink("Installer log: ${log.path}")
                    // The exit code alone does not decide success. The missing-file check below
                    // does, and the exit code is only included in its message.
                    val result = runner.run(
                        host.command(
                            setup,
                            installerArguments(WINDOWS_INSTALL_DIRECTORY),
                            installerDirectory,
                        ),
                        log.sink,
                        cancellation,
                        Duration.ofHours(2),
                    )
                    val missing = missingFiles()
                    if (missing.isNotEmpty()) {
                        val message = if (host is NativeQuartusHost) {
                            "core.quartus.install.incomplete.windows"
                        } else {
                            "core.quartus.install.incomplete"
                        }
                        throw IOException(
                            CysaraBundle.message(
                                message,
                                result.exitCode.toString(),
                                missing.joinToString(),
                                log.path,
                            ),
                        )
                    }
                    // Files being present is not enough. The installed quartus_sh must also run
                    // and report a version.
                    verifyRuns(log.sink, cancellation)
                }
                Files.deleteIfExists(marker)
                output(CysaraBundle.message("core.quartus.installed"))
            } finally {
                // Runs on success, on the early returns and on failure.
                host.cleanup()
            }
        }
    }

    /** Runs the tool rather than trusting the executable's presence. */
    fun verifyRuns(output: (String) -> Unit, cancellation: Cancellation): String {
        // Collects each output line while also forwarding it, so the version can be picked from
        // the lines afterwards.
        val lines = mutableListOf<String>()
        Files.createDirectories(host.root)
        val result = runner.run(
            host.command(binary("quartus_sh"), listOf("--version"), host.root),
            {
                lines += it
                output(it)
            },
            cancellation,
            Duration.ofMinutes(5),
        )
        // Picks the first line that mentions Quartus and has a version QuartusLocator can parse. A
        // zero exit without such a line still fails.
        val version = lines.firstOrNull {
            it.contains("Quartus", ignoreCase = true) && QuartusLocator.parseVersion(listOf(it)) != null
        }
            ?.trim()
            .orEmpty()
        if (result.exitCode != 0 || version.isEmpty()) {
            throw IOException(
                CysaraBundle.message("core.quartus.version.failed", result.exitCode.toString()),
            )
        }
        return version
    }

    /** Starts the Quartus GUI through the same host qualification used by build commands. */
    fun launchGui(project: Path? = null) {
        host.requireReady()
        if (!isInstalled()) throw IOException(CysaraBundle.message("core.quartus.not.installed"))
        val executable = binary("quartus")
        // The project path is converted to the host's own spelling. With no project, Quartus
        // starts with no arguments.
        val arguments =
            listOfNotNull(project?.let(host::path))
        // Without a project, the host root is created and used as the working directory.
        val workingDirectory = project?.parent ?: Files.createDirectories(host.root)
        val command = host.command(executable, arguments, workingDirectory)
        // Starts Quartus without waiting for it to exit.
        ProcessBuilder(listOf(command.executable) + command.arguments)
            .directory(command.workingDirectory.toFile())
            .apply {
                // The command's variables are added on top of the inherited environment and
                // override any with the same name.
                environment().putAll(command.environment.orEmpty())
                val logDirectory = ManagedPaths.logs
                Files.createDirectories(logDirectory)
                // Output and errors share one log, and a file redirect truncates it on every
                // launch. Stdin reads from the null device.
                val log = ManagedPaths.logs.resolve("quartus-gui.log").toFile()
                redirectErrorStream(true)
                redirectOutput(log)
                val nullDevice = if (Host.isWindows) "NUL" else "/dev/null"
                redirectInput(ProcessBuilder.Redirect.from(File(nullDevice)))
            }
            .start()
    }

    /** Runs full compilation and returns `output_files/<revision>.svf`. */
    fun compile(project: ProjectContext, output: (String) -> Unit, cancellation: Cancellation): Path {
        project.validate()
        project.validateBuildConstraints()
        val constraints = project.resolve(project.definition.constraints)
        if (!Files.isRegularFile(constraints)) {
            throw FileNotFoundException(CysaraBundle.message("core.constraints.missing", constraints))
        }
        host.requireReady()
        // Computed before the isInstalled check, so a Wine host with every file present but no
        // Wine executable reports "Wine" instead of an empty list.
        val missing = missingFiles()
        if (!isInstalled()) {
            val message = if (host is NativeQuartusHost) {
                "core.quartus.not.installed.windows"
            } else {
                "core.quartus.not.installed.missing"
            }
            throw IOException(
                CysaraBundle.message(
                    message,
                    missing.joinToString().ifEmpty { "Wine" },
                ),
            )
        }
        // Remove the old receipt first; a new one is written only after the fingerprint
        // shows that the sources are unchanged.
        val artifactReceipt = (project.buildDirectory / "artifact.json")
        Files.deleteIfExists(artifactReceipt)
        // Taken before compiling and compared after it, so edits made during the build block the
        // receipt.
        val fingerprint = project.fingerprint()
        val projectAlias = host.alias(project.root)

        // Maps a path inside the project onto the project alias.
        fun view(path: Path): Path =
            if (path.startsWith(project.root)) {
                projectAlias.resolve(project.root.relativize(path).toString())
            } else {
                path
            }

        val outputDirectory = Files.createDirectories(
            view(project.buildDirectory) / "quartus",
        )
        val revision = project.definition.top
        val productionOutputs = outputDirectory / "output_files"
        // Clears earlier outputs so an old .sof or .svf cannot pass the freshness checks below.
        productionOutputs.deleteRecursively()
        (outputDirectory / "$revision.qpf").writeText(QuartusProjectFiles.qpf(revision))
        val qsf = outputDirectory / "$revision.qsf"
        qsf.writeText(
            QuartusProjectFiles.qsf(
                project.definition,
                project.board,
                constraints.readText(),
                project.definition.sources.map { source ->
                    val path = project.resolve(source)
                    (if (path.startsWith(project.root)) {
                        // Project sources become forward-slash paths relative to the Quartus
                        // directory. For example, /w/x/build/quartus and /w/x/src/a.v give
                        // ../../src/a.v, while outside sources stay absolute.
                        outputDirectory.relativize(view(path))
                    } else {
                        path
                    }).invariantSeparatorsPathString
                },
            ),
        )
        // SofCheck uses this timestamp to judge whether the outputs were made by this run.
        val compileStarted = System.currentTimeMillis()
        // Set only after every check passes, so the host is cleaned up after a failed compile but
        // kept after a good one.
        var compiled = false
        PrefixLock.acquire(host.root).use { _ ->
        try {
            StageLog("quartus-compile", output).use { log ->
                log.sink("Compile log: ${log.path}")
                output(CysaraBundle.message("core.quartus.compile.banner"))
                val compileLog = mutableListOf<String>()
                val result = runner.run(
                    host.command(
                        binary("quartus_sh"),
                        listOf("--flow", "compile", host.path(outputDirectory / revision)),
                        host.root,
                    ),
                    { line ->
                        synchronized(compileLog) {
                            compileLog += line
                        }
                        log.sink(line)
                    },
                    cancellation,
                    Duration.ofMinutes(60),
                )
                if (result.exitCode != 0) {
                    throw IOException(
                        CysaraBundle.message(
                            "core.quartus.compile.failed",
                            result.exitCode.toString(),
                            log.path,
                        ),
                    )
                }
                // Gets the output directory, the start time, every input file and the captured
                // log. Any problems it reports are joined into one error.
                val problems = SofCheck.problems(
                    productionOutputs,
                    revision,
                    compileStarted,
                    project.definition.sources.map(project::resolve) + constraints,
                    compileLog,
                )
                if (problems.isNotEmpty()) {
                    throw IOException(
                        CysaraBundle.message(
                            "core.quartus.compile.invalid",
                            problems.joinToString(
                                CysaraBundle.message("core.list.separator"),
                            ),
                            log.path,
                        ),
                    )
                }
                output(CysaraBundle.message("core.quartus.svf.banner"))
                // Sets the lower bound for the .svf modification time checked below.
                val svfStarted = System.currentTimeMillis()
                val sof = host.path(productionOutputs / "$revision.sof")
                val svf = host.path(productionOutputs / "$revision.svf")
                // The .sof and .svf paths use the host's spelling, so a Wine host gets paths its
                // tools accept.
                val converted = runner.run(
                    host.command(binary("quartus_cpf"), svfArguments(sof, svf), host.root),
                    log.sink,
                    cancellation,
                    Duration.ofMinutes(10),
                )
                if (converted.exitCode != 0) {
                    throw IOException(
                        CysaraBundle.message(
                            "core.quartus.svf.failed",
                            converted.exitCode.toString(),
                            log.path,
                        ),
                    )
                }
                val produced = productionOutputs / "$revision.svf"
                // The .svf must exist, be non-empty and be recent, with 2,000 ms of slack. With
                // svfStarted = 10,000, an mtime of 7,999 fails and 8,000 passes.
                if (
                    !Files.isRegularFile(produced) ||
                    Files.size(produced) == 0L ||
                    Files.getLastModifiedTime(produced).toMillis() < svfStarted - 2_000
                ) {
                    throw IOException(
                        CysaraBundle.message("core.quartus.svf.missing", revision, log.path),
                    )
                }
            }
            compiled = true
        } finally {
            if (!compiled) host.cleanup()
        }
        }
        // Built from the real build directory, not the alias view, so the returned path and the
        // hashed file refer to the project's own tree.
        val svf = project.buildDirectory / "quartus" / "output_files" / "$revision.svf"
        if (fingerprint != project.fingerprint()) {
            throw IOException(CysaraBundle.message("core.build.sources.changed"))
        }
        // The receipt records the fingerprint, the .svf path relative to the build directory and
        // its SHA-256.
        JsonFiles.write(
            artifactReceipt,
            BuildArtifact(
                fingerprint,
                "quartus/output_files/$revision.svf",
                svf.sha256(),
            ),
        )
        output(CysaraBundle.message("core.quartus.done", revision))
        return svf
    }

    companion object {
        /** Backend identifier. */
        const val BACKEND = "quartus-wine"

        /** Free space required before installing Quartus. */
        const val QUARTUS_REQUIRED_BYTES = 5L * 1024 * 1024 * 1024

        /** Install directory passed to the Quartus installer. */
        const val WINDOWS_INSTALL_DIRECTORY = "C:\\altera_lite\\25.1std"

        /** Installer components that are skipped. */
        val DISABLED_COMPONENTS = listOf(
            "quartus_help",
            "arria_lite",
            "cyclone10lp",
            "cyclonev",
            "max",
            "max10",
            "quartus_update",
            "riscfree",
            "questa_fse",
            "questa_fe",
        )

        /**
         * Resolved against binDirectory by missingFiles. The last entry reaches a device directory
         * beside the bin directory.
         */
        val REQUIRED = listOf(
            "quartus_sh.exe",
            "quartus.exe",
            "quartus_asm.exe",
            "quartus_cpf.exe",
            "../common/devinfo/cycloneive",
        )

        /**
         * Letters, digits, space, dot, underscore, slash, backslash and hyphen. The whole path
         * must match.
         */
        private val safeCharacters = Regex("[A-Za-z0-9 ._/\\\\-]+")

        /** Whether a Quartus backend exists for the current machine. */
        val supported: Boolean
            get() = Host.isMac && Host.isArm64 || Host.isWindows

        /** Creates an installation for the host of the current machine. */
        fun forCurrent(
            settings: ToolSettings,
            runner: ProcessRunner = DefaultProcessRunner(),
        ): QuartusInstall = QuartusInstall(QuartusHost.forCurrent(settings, runner), runner)

        /** Unattended installer arguments. */
        fun installerArguments(installDirectory: String): List<String> = listOf(
            "--mode",
            "unattended",
            "--unattendedmodeui",
            "none",
            "--installdir",
            installDirectory,
            "--accept_eula",
            "1",
            "--create_desktop_shortcuts",
            "0",
            "--disable-components",
            DISABLED_COMPONENTS.joinToString(","),
        )

        /** Arguments for converting a `.sof` into a `.svf` with `quartus_cpf`. */
        fun svfArguments(sof: String, svf: String): List<String> = listOf(
            "-c",
            "-q",
            "6MHz",
            "-g",
            "3.3",
            "-n",
            "p",
            sof,
            svf,
        )

        /**
         * Returns [root] unchanged when it contains only safe characters;
         * otherwise returns a symbolic link in the managed prefix.
         */
        fun asciiAlias(root: Path, managedRoot: Path): Path {
            // A path of only safe characters is used as it is, and any other path gets a link
            // under managedRoot/work named by QuartusHost.aliasName.
            if (safeCharacters.matches(root.toString())) return root
            val work = Files.createDirectories(managedRoot / "work")
            val alias = work / QuartusHost.aliasName(root)
            // An existing link is reused if it already points at root. Otherwise it is replaced.
            if (Files.isSymbolicLink(alias)) {
                if (Files.readSymbolicLink(alias) == root) return alias
                Files.delete(alias)
            }
            Files.createSymbolicLink(alias, root)
            return alias
        }

        /** Converts an absolute POSIX path visible to Wine into Quartus' `Z:\...` spelling. */
        fun toWindowsPath(path: Path): String =
            "Z:" + path.toAbsolutePath().normalize().toString().replace('/', '\\')
    }
}
