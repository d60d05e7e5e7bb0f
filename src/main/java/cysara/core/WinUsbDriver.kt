/*
 * Binds a USB hardware ID to WinUSB. It copies a bundled PowerShell script into a temporary
 * directory and runs it elevated through an outer PowerShell command. install routes all output
 * through InstallLog under usb-driver. After the run, the script's log file is echoed and its exit
 * code chooses the outcome. The temporary directory is deleted whether the run succeeds or throws.
 */
package cysara.core

import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path

import cysara.CysaraBundle

/** Installs the WinUSB driver for the JTAG adapter. Windows only. */
class WinUsbDriver(
    private val runner: ProcessRunner,
) {
    fun install(
        output: (String) -> Unit,
        cancellation: Cancellation,
        hardwareId: String = USB_BLASTER,
        windows: Boolean = Host.isWindows,
    ) {
        InstallLog.run("usb-driver", output) { logged ->
            installLogged(logged, cancellation, hardwareId, windows)
        }
    }

    private fun installLogged(
        output: (String) -> Unit,
        cancellation: Cancellation,
        hardwareId: String,
        windows: Boolean,
    ) {
        // On other hosts this throws IllegalStateException before any file is created.
        check(windows) { CysaraBundle.message("core.winusb.windows.only") }
        val workDirectory = Files.createTempDirectory("cysara-winusb")
        try {
            val scriptPath = workDirectory.resolve("winusb_bind.ps1")
            val logPath = workDirectory.resolve("winusb_bind.log")
            // The script is written to disk because the elevated process loads it by path through
            // -File.
            val resource = WinUsbDriver::class.java.getResourceAsStream(SCRIPT)
                ?: throw IOException("missing resource $SCRIPT")
            resource.use { script ->
                Files.newOutputStream(scriptPath).use { script.copyTo(it) }
            }

            output(CysaraBundle.message("core.winusb.uac"))
            val command = command(scriptPath, logPath, hardwareId, workDirectory)
            val result = runner.run(command, output, cancellation)
            // Log lines are echoed even when the run failed, with a leading byte-order mark
            // trimmed and blank lines dropped.
            if (Files.isRegularFile(logPath)) {
                Files.readAllLines(logPath).map { it.trimStart('\uFEFF') }.filter { it.isNotBlank() }.forEach(output)
            }

            // Exit code 0 and the reboot code both count as success. A declined elevation throws
            // IllegalStateException, and any other code throws IOException.
            when (result.exitCode) {
                0 -> output(CysaraBundle.message("core.winusb.done"))
                UAC_DECLINED -> error(CysaraBundle.message("core.winusb.declined"))
                REBOOT -> output(CysaraBundle.message("core.winusb.reboot"))
                else -> throw IOException(CysaraBundle.message("core.winusb.failed", result.exitCode.toString()))
            }
        } finally {
            workDirectory.toFile().deleteRecursively()
        }
    }

    companion object {
        const val USB_BLASTER = "USB\\VID_09FB&PID_6001"
        const val FTDI_JTAG = "USB\\VID_0403&PID_6010&MI_00"
        const val REBOOT = 3010
        const val UAC_DECLINED = 1223
        private const val SCRIPT = "/cysara/windows/winusb_bind.ps1"

        /**
         * Only the usb-blaster cable maps to USB_BLASTER; every other value, including unknown
         * ones, gets FTDI_JTAG.
         */
        fun hardwareIdFor(board: BoardDefinition): String =
            when (board.programmerCable) {
                "usb-blaster" -> USB_BLASTER
                else -> FTDI_JTAG
            }

        /**
         * Builds a single-quoted PowerShell literal with embedded quotes doubled, so it's becomes
         * 'it''s'.
         */
        private fun psQuote(value: String): String = "'" + value.replace("'", "''") + "'"

        fun command(
            script: Path,
            log: Path,
            hardwareId: String,
            workingDirectory: Path,
        ): ToolCommand {
            // Double quotes are rejected because the ID is wrapped in them on the elevated command
            // line.
            require('"' !in hardwareId) { "hardware id must not contain a double quote" }
            val scriptArgs =
                listOf(
                    "-NoProfile",
                    "-ExecutionPolicy",
                    "Bypass",
                    "-File",
                    "\"$script\"",
                    "-HardwareId",
                    "\"$hardwareId\"",
                    "-LogPath",
                    "\"$log\"",
                )
            // Produces '-NoProfile','-ExecutionPolicy',... for use as the array passed to
            // -ArgumentList.
            val scriptArgList = scriptArgs.joinToString(",") { psQuote(it) }
            // -Verb RunAs requests elevation, and -Wait -PassThru let the outer shell exit with
            // the script's code. If the launch fails, the catch walks InnerException to a
            // Win32Exception and exits 1223 when its native code is 1223. Otherwise it prints the
            // message and exits 1.
            val outerScript =
                "try { " +
                    "\$p = Start-Process -FilePath 'powershell.exe' -Verb RunAs -WindowStyle Hidden -Wait -PassThru -ArgumentList @($scriptArgList); " +
                    "exit \$p.ExitCode " +
                    "} catch { " +
                    "\$e = \$_.Exception; while (\$e -and -not (\$e -is [System.ComponentModel.Win32Exception])) { \$e = \$e.InnerException }; " +
                    "if (\$e -and \$e.NativeErrorCode -eq 1223) { exit 1223 }; " +
                    "Write-Output \$_.Exception.Message; exit 1 " +
                    "}"
            return ToolCommand(
                executable = "powershell.exe",
                arguments = listOf("-NoProfile", "-NonInteractive", "-ExecutionPolicy", "Bypass", "-Command", outerScript),
                workingDirectory = workingDirectory,
            )
        }
    }
}
