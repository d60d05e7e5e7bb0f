package cysara.core

import cysara.CysaraBundle
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.util.concurrent.CancellationException
import kotlin.io.path.name
import kotlin.io.path.readText
import kotlin.io.path.writeText

/**
 * udev rules that give the signed-in user access to the FPGA programmers without root,
 * installed with a single root action via pkexec.
 */
object LinuxUsbRules {
    val path: Path = Paths.get("/etc/udev/rules.d/70-cysara-fpga.rules")

    /**
     * trimIndent drops the final newline, so one is appended to match the file byte for byte in
     * isInstalled.
     */
    val rules: String =
        """
        # CYSARA Coder: FPGA programmers for the signed-in user
        SUBSYSTEM=="usb", ATTRS{idVendor}=="09fb", MODE="0660", TAG+="uaccess"
        SUBSYSTEM=="usb", ATTRS{idVendor}=="0403", ATTRS{idProduct}=="6010", MODE="0660", TAG+="uaccess"
        SUBSYSTEM=="usb", ATTRS{idVendor}=="0403", ATTRS{idProduct}=="6014", MODE="0660", TAG+="uaccess"
        """.trimIndent() + "\n"

    /**
     * Any read failure, including a missing file, counts as not installed; only an exact match
     * with rules, trailing newline included, counts as installed.
     */
    fun isInstalled(file: Path = path): Boolean = runCatching { file.readText() == rules }.getOrDefault(false)

    /** Write the rules to [path] via pkexec, reload, trigger. Exit code 126 means the user
     *  declined; any other failure raises an error carrying the exact manual command. */
    fun install(runner: ProcessRunner, output: (String) -> Unit, cancellation: Cancellation) {
        InstallLog.run("usb-rules", output) { sink ->
            if (isInstalled()) {
                sink(CysaraBundle.message("core.usbrules.already", path))
                return@run
            }
            val dir = Files.createTempDirectory("cysara-udev")
            try {
                val staged = dir.resolve(path.name)
                staged.writeText(rules)
                // Paths are single-quoted for sh; the reload and trigger run only if the copy
                // succeeds, so one pkexec prompt covers all three steps.
                val cmd = "install -m 644 '$staged' '$path' && udevadm control --reload-rules && udevadm trigger --subsystem-match=usb"
                sink(CysaraBundle.message("core.usbrules.prompt"))
                // A cancellation is re-thrown; any other failure leaves no exit code.
                val code = runCatching {
                    runner.run(ToolCommand("pkexec", listOf("sh", "-c", cmd), workingDirectory = dir), sink, cancellation)
                }.onFailure { if (it is CancellationException) throw it }.getOrNull()?.exitCode
                when (code) {
                    0 -> sink(CysaraBundle.message("core.usbrules.done"))
                    126 -> throw IOException(CysaraBundle.message("core.usbrules.declined"))
                    else -> {
                        // The staged temp file is deleted in the finally block, so the manual
                        // command reads the rules from a heredoc on stdin instead.
                        val manual = cmd.replace(staged.toString(), "/dev/stdin")
                        throw IOException(CysaraBundle.message("core.usbrules.manual",
                            "sudo sh -c '$manual' <<'EOF'\n${rules}EOF"))
                    }
                }
            } finally {
                runCatching { dir.toFile().deleteRecursively() }
            }
        }
    }
}
