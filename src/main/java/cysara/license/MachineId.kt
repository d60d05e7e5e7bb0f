package cysara.license

import com.intellij.ide.util.PropertiesComponent
import com.intellij.openapi.util.SystemInfo
import java.net.InetAddress
import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest
import java.util.HexFormat
import java.util.concurrent.TimeUnit

/**
 * Derives a stable machine identifier: SHA-256 of the OS machine GUID. The result is memoized in IDE
 * storage to avoid re-running the OS probe.
 */
object MachineId {
    private const val CACHE_KEY = "cysara.license.machineId"
    /**
     * Volatile so a value set on one thread is seen by others. Threads racing past the check each
     * compute and store an id.
     */
    @Volatile private var cached: String? = null

    fun get(): String {
        cached?.let { return it }
        // The stored id is bound to a host|user stamp; if the stamp doesn't match this install, the id
        // is computed afresh and stored again.
        val identity = fallback()
        val props = PropertiesComponent.getInstance()
        // Stored as "identity\nid". Anything that does not split into exactly two parts with a
        // matching stamp is ignored and recomputed.
        val stored = props.getValue(CACHE_KEY)?.split('\n')?.takeIf { it.size == 2 && it[0] == identity }?.get(1)
        val id = stored ?: hash(raw()).also { props.setValue(CACHE_KEY, "$identity\n$it") }
        cached = id
        return id
    }

    fun raw(): String = when {
        SystemInfo.isWindows -> run("powershell.exe", "-NoProfile", "-NonInteractive", "-Command",
            "(Get-CimInstance Win32_ComputerSystemProduct).UUID")?.trim()
        SystemInfo.isMac -> run("ioreg", "-rd1", "-c", "IOPlatformExpertDevice")
            ?.let { ioRegValue(it, "IOPlatformUUID") }
        else -> linuxId(listOf(Path.of("/etc/machine-id"), Path.of("/var/lib/dbus/machine-id")))
    }?.takeIf { it.isNotEmpty() } ?: fallback()

    /** First non-blank id from the given candidate files (checked in order). */
    fun linuxId(files: List<Path>): String? = files.firstNotNullOfOrNull { f ->
        runCatching { Files.readString(f).trim() }.getOrNull()?.takeIf { it.isNotEmpty() }
    }

    private fun fallback(): String {
        // Host name without its domain, plus the user's home directory.
        val host = System.getenv("COMPUTERNAME")
            ?: runCatching { InetAddress.getLocalHost().hostName }.getOrDefault("localhost")
        // For example, host "box.lan" and home "/home/u" give "box|/home/u".
        return host.substringBefore('.') + "|" + System.getProperty("user.home")
    }

    /** Pulls a quoted string from IOKit's registry dump: `"IOPlatformUUID" = "..."`. */
    fun ioRegValue(output: String, key: String): String? =
        output.split('\n').firstNotNullOfOrNull { line ->
            val i = line.indexOf("\"$key\"").takeIf { it >= 0 } ?: return@firstNotNullOfOrNull null
            val eq = line.indexOf('=', i)
            val open = line.indexOf('"', eq + 1).takeIf { it >= 0 } ?: return@firstNotNullOfOrNull null
            val close = line.indexOf('"', open + 1)
            // close is -1 when the closing quote is missing, so unterminated values yield null.
            if (close > open) line.substring(open + 1, close) else null
        }

    /** SHA-256 → lowercase hex. */
    fun hash(raw: String): String =
        HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(raw.toByteArray()))

    private fun run(vararg command: String): String? = runCatching {
        val process = ProcessBuilder(*command).redirectErrorStream(false).start()
        // Stdout is read before waiting, so a full pipe cannot stall the child.
        val out = process.inputStream.bufferedReader().readText()
        // A timeout, a non-zero exit or any exception yields null.
        if (!process.waitFor(15, TimeUnit.SECONDS)) { process.destroyForcibly(); return null }
        if (process.exitValue() != 0) null else out
    }.getOrNull()
}
