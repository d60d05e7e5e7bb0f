/*
 * Drives the openFPGALoader tool through the process runner to list USB probes and cables, detect
 * devices, and write a bitstream to SRAM or flash. Cable or board arguments come first from
 * settings, then from the board's programmer board, then from its programmer cable. Programming
 * first checks that the build receipt matches the current project fingerprint and the bitstream
 * hash. It then checks the probe selection and, for USB-Blaster cables, the attached probes before
 * the write. A non-zero exit code from scan or run becomes an IOException, and run adds a
 * host-specific hint to the message.
 */
package cysara.core

import java.io.FileNotFoundException
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.extension
import cysara.CysaraBundle

class OpenFpgaProgrammer(private val runner: ProcessRunner, private val tools: ToolLocator) {
    /**
     * Read on each access; scan and cables run here because they need no project directory.
     */
    private val temp get() = Path.of(System.getProperty("java.io.tmpdir"))

    /** Returns detected probes and forwards the raw tool output. */
    fun scan(output: (String) -> Unit, cancellation: Cancellation): List<UsbProbe> {
        val lines = mutableListOf<String>()
        // Each line is added under a lock for later parsing and also passed on to the caller as it
        // arrives.
        val result = runner.run(tools.command("openFPGALoader", listOf("--scan-usb"), temp), { line -> synchronized(lines) { lines += line }; output(line) }, cancellation)
        if (result.exitCode != 0) throw IOException(CysaraBundle.message("core.probe.scan.failed", result.exitCode.toString()))
        return UsbProbe.parseScan(lines)
    }

    fun cables(cancellation: Cancellation): List<String> {
        val lines = mutableListOf<String>()
        runner.run(tools.command("openFPGALoader", listOf("--list-cables"), temp), { line -> synchronized(lines) { lines += line } }, cancellation)
        // Keeps the first token of lines shaped like "foo 0x1234:…", so that line yields "foo";
        // repeated names are dropped.
        return lines.mapNotNull { Regex("""^(\S+)\s+0x[0-9a-fA-F]{4}:""").find(it)?.groupValues?.get(1) }.distinct()
    }

    /**
     * Uses the same precedence as target, but a configured programmer board hides the board's
     * cable and gives null; null is also returned when nothing is set.
     */
    private fun cable(project: ProjectContext) = tools.settings.cable.ifBlank { if (project.board.programmerBoard.isBlank()) project.board.programmerCable.ifBlank { null } else null }

    /**
     * With detecting true, a USB-Blaster cable tolerates a probe serial instead of failing, so
     * detection still works with a stale selection.
     */
    private fun target(project: ProjectContext, detecting: Boolean): List<String> {
        val settings = tools.settings; val args = mutableListOf<String>()
        if (settings.cable.isNotBlank()) args += listOf("-c", settings.cable)
        else if (project.board.programmerBoard.isNotBlank()) args += listOf("-b", project.board.programmerBoard)
        else if (project.board.programmerCable.isNotBlank()) args += listOf("-c", project.board.programmerCable)
        else error(CysaraBundle.message("core.program.cable.unset"))
        val type = cable(project)
        // USB-Blaster cables take no FTDI serial, so a selected serial is an error when
        // programming; other cables receive it as --ftdi-serial.
        if (isUsbBlaster(type)) {
            if (settings.probeSerial.isNotBlank() && !detecting) error(CysaraBundle.message("core.program.ftdi.selected", settings.probeSerial))
        }
        else if (settings.probeSerial.isNotBlank()) args += listOf("--ftdi-serial", settings.probeSerial)
        if (settings.probeBusDevice.isNotBlank()) args += listOf("--busdev-num", settings.probeBusDevice)
        return args
    }

    /**
     * Applies only to USB-Blaster cables: it rescans and requires that the selected bus/device be
     * among the blaster probes and that at most one blaster be attached.
     */
    private fun requireSingleUsbBlaster(project: ProjectContext, cancellation: Cancellation) {
        if (!isUsbBlaster(cable(project))) return
        val probes = scan({}, cancellation).filter { isUsbBlaster(it.probeType) }
        val selected = tools.settings.probeBusDevice
        if (probes.none { it.busDevice == selected }) error(CysaraBundle.message("core.program.blaster.missing", selected))
        if (probes.size > 1) error(CysaraBundle.message("core.program.blaster.multiple", probes.size.toString()))
    }

    /**
     * First lists USB probes, then runs --detect against the configured target; both run in order
     * in the project root.
     */
    fun detect(project: ProjectContext, output: (String) -> Unit, cancellation: Cancellation) {
        run(listOf("--scan-usb"), project, output, cancellation)
        run(target(project, true) + "--detect", project, output, cancellation)
    }

    /**
     * Checks in order: the receipt exists, its fingerprint equals the project's, and the bitstream
     * exists with a SHA-256 that matches case-insensitively.
     */
    fun verifiedBitstream(project: ProjectContext): Path {
        val receipt = project.buildDirectory.resolve("artifact.json")
        check(Files.isRegularFile(receipt)) { CysaraBundle.message("core.program.not.built") }
        val artifact = JsonFiles.read<BuildArtifact>(receipt)
        check(project.fingerprint() == artifact.fingerprint) { CysaraBundle.message("core.program.stale") }
        val bitstream = project.buildDirectory.resolve(artifact.bitstream).normalize()
        if (!Files.isRegularFile(bitstream) || !bitstream.sha256().equals(artifact.sha256, true))
            throw InvalidDataException(CysaraBundle.message("core.program.bitstream.changed"))
        return bitstream
    }

    fun program(project: ProjectContext, flash: Boolean, output: (String) -> Unit, cancellation: Cancellation) {
        // Flash writes are rejected for the Quartus backend before any file checks run.
        if (flash && project.board.backend == QuartusInstall.BACKEND) throw UnsupportedOperationException(CysaraBundle.message("core.program.flash.unsupported"))
        programFile(project, verifiedBitstream(project), flash, output, cancellation)
    }

    fun programFile(project: ProjectContext, path: Path, flash: Boolean, output: (String) -> Unit, cancellation: Cancellation) {
        if (!Files.isRegularFile(path)) throw FileNotFoundException(CysaraBundle.message("core.program.bitstream.missing", path))
        // The extension is lowercased, so "SOF" is rejected as well as "sof".
        if (project.board.backend == QuartusInstall.BACKEND && path.extension.lowercase() in setOf("sof", "rbf")) throw InvalidDataException(CysaraBundle.message("core.program.cyclone.svf.only"))
        if (tools.settings.probeSerial.isBlank() && tools.settings.probeBusDevice.isBlank()) error(CysaraBundle.message("core.program.probe.unselected"))
        // The target is built before the scan, so a missing cable setting fails without launching
        // the tool.
        val target = target(project, false)
        requireSingleUsbBlaster(project, cancellation)
        // An absolute path is passed because run starts the tool with the project root as its
        // working directory.
        run(target + (if (flash) "--write-flash" else "--write-sram") + path.toAbsolutePath().toString(), project, output, cancellation)
    }

    private fun run(args: List<String>, project: ProjectContext, output: (String) -> Unit, cancellation: Cancellation) {
        val result = runner.run(tools.command("openFPGALoader", args, project.root), output, cancellation)
        if (result.exitCode != 0) throw IOException(
            CysaraBundle.message("core.program.failed", result.exitCode.toString()) + when {
                Host.isWindows -> CysaraBundle.message("core.program.failed.windows")
                // On non-Windows, non-Mac hosts, the Linux hint is added only when the USB rules
                // are not installed.
                !Host.isMac && !LinuxUsbRules.isInstalled() -> CysaraBundle.message("core.program.failed.linux")
                else -> ""
            },
        )
    }

    companion object {
        /**
         * Case-insensitive prefix match; null gives false.
         */
        fun isUsbBlaster(cableOrProbeType: String?) = cableOrProbeType?.startsWith("usb-blaster", true) == true
    }
}
