/*
 * Describes a Verilator-plus-Zig tool bundle kept under one root directory, and installs it. The
 * instance properties give fixed paths under that root. isInstalled checks that three required
 * files exist. isCurrent compares the manifest in cysara-verilator.json against the versions built
 * into the code. The companion picks a download package for the host platform, which an
 * environment variable can override. install passes that package to ManagedTools.install together
 * with an isInstalled check and reports progress through the output callback.
 */
package cysara.core

import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths

class ManagedVerilator(val root: Path) {
    /**
     * The companion's exe suffix makes this verilator_bin.exe on Windows and verilator_bin on
     * every other host; the zig path uses the same suffix.
     */
    val executable: Path get() = root.resolve("bin").resolve("verilator_bin$exe")
    val verilatorRoot: Path get() = root.resolve("share").resolve("verilator")
    val zig: Path get() = root.resolve("zig").resolve("zig$exe")
    val cache: Path get() = root.resolve("cache")

    /**
     * Only checks that the files exist, so an outdated bundle still passes; version agreement is
     * checked separately by isCurrent.
     */
    fun isInstalled(): Boolean = Files.isRegularFile(executable) &&
        Files.isRegularFile(zig) &&
        Files.isRegularFile(verilatorRoot.resolve("include").resolve("verilated.cpp"))

    fun isCurrent(): Boolean {
        // Every value is compared as a string, so the revision constant 1 must appear in the
        // manifest as "1".
        val manifest = ManagedTools.manifest(root.resolve("cysara-verilator.json"))
        return manifest["verilator"] == VERSION &&
            manifest["zig"] == ZIG_VERSION &&
            manifest["revision"] == PACKAGE_REVISION.toString()
    }

    /**
     * Both Zig cache variables point at the same cache/zig directory, and the map is rebuilt on
     * each access.
     */
    val environment: Map<String, String>
        get() = mapOf(
            "VERILATOR_ROOT" to verilatorRoot.toString(),
            "ZIG_GLOBAL_CACHE_DIR" to cache.resolve("zig").toString(),
            "ZIG_LOCAL_CACHE_DIR" to cache.resolve("zig").toString()
        )

    companion object {
        const val VERSION: String = "5.054"
        const val ZIG_VERSION: String = "0.17.1"
        const val PACKAGE_REVISION: Int = 1
        // With the current constants this is "verilator-5.054-1"; it is also the directory segment
        // of the download URL.
        val tag: String = "verilator-$VERSION-$PACKAGE_REVISION"

        // Keys must match the strings returned by ManagedTools.platform; a platform with no entry
        // gets no built-in package.
        private val SHA256 = mapOf(
            "macos-arm64" to "f3523e624fb415c3e518e7eeb558fba7c41c110dc1c1208d69bd83f8c3c4475c",
            "macos-x64" to "d78abc9fd01353fb1dcd64f52c184428d3dae0328f027e6cb37531b75ed79024",
            "windows-x64" to "b709ee67aa91e47296c605b3ab35a3f65a5fe72a0e9b3611b7177783dc4b06c2",
            "windows-arm64" to "18cddd5c53333e116f373620b1395d9b1b93876bd25aefdadd51a4114159b7a0",
            "linux-x64" to "6aefc4c76184cd6a2898e6bd05406e1666ef14e190168cc3d8f57e97956ed9c5",
            "linux-arm64" to "b5511926c175218a4da964a5ba9c262c4c29aa040b0224e0e5ef2062336bb668"
        )

        private val exe: String get() = if (Host.isWindows) ".exe" else ""
        // The cysara.verilator.root system property, when set, takes precedence over the per-user
        // application data location.
        val defaultRoot: Path
            get() = System.getProperty("cysara.verilator.root")?.let { Paths.get(it) }
                ?: Host.localAppData.resolve("Cysara").resolve("verilator")
        val platform: String get() = ManagedTools.platform

        fun packageFor(platform: String = this.platform): ManagedTools.Package? {
            // A non-blank CYSARA_VERILATOR_PACKAGE overrides the built-in table for every platform;
            // an unset digest variable becomes an empty string.
            val configuredUrl = System.getenv("CYSARA_VERILATOR_PACKAGE")?.takeIf { it.isNotBlank() }
            if (configuredUrl != null) {
                return ManagedTools.Package(configuredUrl, System.getenv("CYSARA_VERILATOR_SHA256").orEmpty())
            }
            // An unknown platform yields null, which install turns into an IOException naming the
            // platform.
            val digest = SHA256[platform] ?: return null
            // Only platforms whose names start with "windows" get a zip archive; every other
            // platform gets a tar.gz.
            val extension = if (platform.startsWith("windows")) "zip" else "tar.gz"
            // For linux-x64 this yields
            // .../verilator-5.054-1/cysara-verilator-5.054-1-linux-x64.tar.gz.
            val url = "${ManagedTools.BASE}/verilator/$tag/cysara-verilator-$VERSION-$PACKAGE_REVISION-$platform.$extension"
            return ManagedTools.Package(url, digest)
        }

        // Returns null when any required file is missing; an installed but outdated bundle is
        // still returned, because isCurrent is not consulted here.
        fun find(root: Path = defaultRoot): ManagedVerilator? = ManagedVerilator(root).takeIf { it.isInstalled() }

        fun install(
            root: Path,
            output: (String) -> Unit,
            cancellation: Cancellation,
            pkg: ManagedTools.Package? = packageFor()
        ): ManagedVerilator {
            // The error names the platform property, not the argument, so a null pkg passed in
            // explicitly still reports the host platform.
            val target = pkg ?: throw IOException(
                cysara.CysaraBundle.message("core.tools.package.unavailable", "Verilator", platform)
            )
            output(cysara.CysaraBundle.message("core.tools.downloading", "Verilator $VERSION + Zig $ZIG_VERSION"))
            // The predicate lets ManagedTools verify the unpacked result with the same three-file
            // test that find uses.
            ManagedTools.install(
                root,
                target,
                { ManagedVerilator(it).isInstalled() },
                output,
                cancellation
            )
            output(cysara.CysaraBundle.message("core.tools.installed", "Verilator", root))
            // A fresh instance over the same root, so its paths match what was just unpacked.
            return ManagedVerilator(root)
        }
    }
}
