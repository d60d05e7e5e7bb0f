/*
 * Adds or removes a marker-delimited PATH entry for a Node directory, either in the user's shell
 * startup files or, on Windows, in the per-user registry Path through PowerShell. On other hosts,
 * add writes to each file from shellFiles through withBlock, which strips any earlier block first,
 * so repeated calls leave one block. remove strips blocks from the four dotfiles and deletes the
 * fish file once nothing else is left in it. On Windows both directions run windowsScript, where a
 * null directory means removal, and isAdded reads the registry value directly.
 */
package cysara.core

import com.sun.jna.platform.win32.Advapi32Util
import com.sun.jna.platform.win32.WinReg
import cysara.CysaraBundle
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.time.Duration
import java.util.Base64
import kotlin.io.path.createDirectories
import kotlin.io.path.deleteIfExists
import kotlin.io.path.isDirectory
import kotlin.io.path.isRegularFile
import kotlin.io.path.readText
import kotlin.io.path.writeText

/**
 * PATH management for the installed Node runtime.
 *
 * The managed change is wrapped in explicit markers.
 */
object NodePath {
    const val BEGIN = "# >>> CYSARA Coder Node.js >>>"
    const val END = "# <<< CYSARA Coder Node.js <<<"

    private val home: Path get() = Paths.get(System.getProperty("user.home"))

    /**
     * The platform default file is always listed, even if it does not exist yet. After it come the
     * existing dotfiles, then the fish conf.d file if ~/.config/fish exists. distinct drops the
     * repeat, so on macOS with an existing .zshrc that file appears once, first.
     */
    fun shellFiles(home: Path = NodePath.home, mac: Boolean = Host.isMac): List<Path> {
        val shellFile = if (mac) home.resolve(".zshrc") else home.resolve(".bashrc")
        return buildList {
            add(shellFile)
            listOf(".zshrc", ".bashrc", ".bash_profile", ".profile")
                .map(home::resolve)
                .filterTo(this) { it.isRegularFile() }
            home.resolve(".config/fish")
                .takeIf { it.isDirectory() }
                ?.let { add(fishFile(home)) }
        }.distinct()
    }

    private fun fishFile(home: Path): Path = home.resolve(".config/fish/conf.d/cysara-node.fish")

    /**
     * Escapes backslash, double quote, dollar and backtick so the path stays literal inside a
     * double-quoted shell string; for example /a$b becomes "/a\$b".
     */
    internal fun quote(path: Path): String = buildString {
        append('"')
        path.toString().forEach { ch ->
            if (ch == '\\' || ch == '"' || ch == '$' || ch == '`') append('\\')
            append(ch)
        }
        append('"')
    }

    /**
     * Both forms put the directory ahead of the current PATH; fish uses its list syntax instead of
     * a colon-joined export.
     */
    internal fun block(dir: Path, fish: Boolean): String =
        if (fish) {
            "$BEGIN\nset -gx PATH ${quote(dir)} \$PATH\n$END\n"
        } else {
            "$BEGIN\nexport PATH=${quote(dir)}:\"\$PATH\"\n$END\n"
        }

    /**
     * Removes only the first BEGIN..END pair and the newline after END. One newline before BEGIN
     * is also removed when a blank line precedes it, so "x\n\n" plus the block plus "\n" becomes
     * "x\n". Without END the text comes back unchanged.
     */
    internal fun withoutBlock(text: String): String {
        val start = text.indexOf(BEGIN)
        if (start < 0) return text
        val endMarker = text.indexOf(END, start)
        if (endMarker < 0) return text
        var end = endMarker + END.length
        if (text.startsWith("\n", end)) end++
        val trimmedStart = if (start >= 2 && text.startsWith("\n\n", start - 2)) start - 1 else start
        return text.substring(0, trimmedStart) + text.substring(end)
    }

    internal fun withBlock(text: String, dir: Path, fish: Boolean): String {
        val base = withoutBlock(text)
        val separator = when {
            // Leaves exactly one blank line before the block: "x" gets "\n\n", "x\n" gets "\n",
            // and empty or blank-terminated text gets nothing.
            base.isEmpty() || base.endsWith("\n\n") -> ""
            base.endsWith("\n") -> "\n"
            else -> "\n\n"
        }
        return base + separator + block(dir, fish)
    }

    internal fun windowsScript(dir: Path?): String {
        // Single quotes are doubled because the path is placed inside a PowerShell single-quoted
        // literal.
        val segment = dir?.toString()?.replace("'", "''")
        return buildString {
            append("\$k=[Microsoft.Win32.Registry]::CurrentUser.CreateSubKey('Environment'); ")
            // Reading the raw value keeps entries like %USERPROFILE% unexpanded, and the value is
            // written back as ExpandString.
            append("\$p=[string]\$k.GetValue('Path','',[Microsoft.Win32.RegistryValueOptions]::DoNotExpandEnvironmentNames); ")
            // Drops empty segments and every earlier CYSARA node entry, so adding puts exactly one
            // entry first and a null dir just removes it.
            append("\$parts=@(\$p -split ';' | Where-Object { \$_ -and \$_ -notlike '*\\NATCP\\node\\*' }); ")
            if (segment != null) append("\$parts=@('$segment')+\$parts; ")
            // An empty list deletes the Path value instead of storing an empty string.
            append("if(\$parts.Count){\$k.SetValue('Path', (\$parts -join ';'), ")
            append("[Microsoft.Win32.RegistryValueKind]::ExpandString)}else{\$k.DeleteValue('Path', \$false)}; ")
            // Setting and clearing a user variable makes Windows announce the environment change.
            append("\$k.Close(); [Environment]::SetEnvironmentVariable('CYSARA_PATH_CHANGED','1','User'); ")
            append("[Environment]::SetEnvironmentVariable('CYSARA_PATH_CHANGED',\$null,'User')")
        }
    }

    private fun powershell(script: String, runner: ProcessRunner) {
        // -EncodedCommand takes Base64 of UTF-16LE text, so the script needs no command-line
        // quoting.
        val encoded = Base64.getEncoder().encodeToString(script.toByteArray(Charsets.UTF_16LE))
        val result = runner.run(
            ToolCommand(
                "powershell.exe",
                listOf("-NoProfile", "-NonInteractive", "-EncodedCommand", encoded),
                Paths.get(System.getProperty("java.io.tmpdir")),
            ),
            {},
            Cancellation.NONE,
            Duration.ofSeconds(60),
        )
        if (result.exitCode != 0) {
            throw IOException(CysaraBundle.message("core.node.path.failed", result.exitCode.toString()))
        }
    }

    /**
     * Returns every file from shellFiles, including ones left unwritten because they were already
     * current; Windows returns an empty list.
     */
    fun add(dir: Path, home: Path = NodePath.home, runner: ProcessRunner = DefaultProcessRunner()): List<Path> {
        if (Host.isWindows) {
            powershell(windowsScript(dir), runner)
            return emptyList()
        }
        return shellFiles(home).also { files ->
            files.forEach { file ->
                file.parent.createDirectories()
                val old = if (file.isRegularFile()) file.readText() else ""
                val next = withBlock(old, dir, file == fishFile(home))
                if (next != old) file.writeText(next)
            }
        }
    }

    fun remove(home: Path = NodePath.home, runner: ProcessRunner = DefaultProcessRunner()): List<Path> {
        if (Host.isWindows) {
            powershell(windowsScript(null), runner)
            return emptyList()
        }
        val fish = fishFile(home)
        // The fish file is never part of the returned list; it is deleted only when just
        // whitespace remains after stripping.
        if (fish.isRegularFile() && withoutBlock(fish.readText()).isBlank()) fish.deleteIfExists()
        return listOf(".zshrc", ".bashrc", ".bash_profile", ".profile")
            .map(home::resolve)
            .filter { Files.isRegularFile(it) }
            .mapNotNull { file ->
                val old = file.readText()
                val next = withoutBlock(old)
                if (next != old) file.writeText(next)
                // Only files whose text actually changed are returned.
                file.takeIf { next != old }
            }
    }

    fun isAdded(dir: Path, home: Path = NodePath.home): Boolean =
        if (Host.isWindows) {
            // Matching ignores case and trailing backslashes, so C:\node\ equals C:\node.
            windowsUserPath().split(';').any { segment ->
                segment.trimEnd('\\').equals(dir.toString().trimEnd('\\'), ignoreCase = true)
            }
        } else {
            // Checks only that the marker and the directory string occur somewhere in the same
            // file, not within one block.
            shellFiles(home).any { file ->
                file.isRegularFile() && file.readText().contains(BEGIN) && file.readText().contains(dir.toString())
            }
        }

    /**
     * A missing value or a failed read gives an empty string, so isAdded returns false.
     */
    private fun windowsUserPath(): String =
        runCatching { Advapi32Util.registryGetValue(WinReg.HKEY_CURRENT_USER, "Environment", "Path") as? String }
            .getOrNull()
            .orEmpty()
}
