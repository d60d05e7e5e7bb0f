package cysara.core

import cysara.CysaraBundle
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path

/**
 * openFPGALoader package descriptors, pinned here by exact digest;
 * CYSARA_OPENFPGALOADER_PACKAGE/CYSARA_OPENFPGALOADER_SHA256 override them with
 * a local package or mirror.
 */
object ManagedOpenFpgaLoader {
    /** Pinned openFPGALoader version. */
    const val VERSION = "1.1.1"
    /** Release suite of the pinned packages. */
    const val SUITE = "2026-10-07"
    /** Package rebuild number. */
    const val PACKAGE_REVISION = 1

    /** Release tag of the pinned package. */
    val tag: String = "openfpgaloader-$VERSION-$PACKAGE_REVISION"

    /**
     * Keys must match ManagedTools.platform; a host with no key gets no pinned package.
     */
    private val SHA256 = mapOf(
        "macos-arm64" to "f41cb35029f4e6159769bab73d19ce4e6d5a93da17b7a1e1ae2cf8fd293c9afb",
        "macos-x64" to "860a0248e8bfb48c52ac35551002769ae8e117a4163d6a2178fdeab4b156eb5a",
        "linux-x64" to "70fed78fd2c35b2b722f8a036214ce7a23a05a4b33b328234b3b9062279cd18d",
        "linux-arm64" to "2b9dd134f8b6a7b12b08d47f8112a62433247babff1de80cf9d1da1a2271a3f3",
        "windows-x64" to "a002ca18590b271422704b0e6abc85b2c5923d2848d482db88a4e47ce6d487dd",
        "windows-arm64" to "e211ee12f88c508a6f2c06972e3286430fa5e51c2d9cbfdb599018ffe266e527",
    )

    /** The managed openFPGALoader root. */
    fun root(settings: ToolSettings): Path = ManagedPaths.openFpgaLoaderDirectory(settings)

    /** The openFPGALoader executable inside a managed root. */
    fun executable(root: Path): Path =
        root.resolve("bin").resolve("openFPGALoader${if (Host.isWindows) ".exe" else ""}")

    /** Is openFPGALoader installed under the root? */
    fun isInstalled(root: Path): Boolean = java.nio.file.Files.isRegularFile(executable(root))

    /** Is the installed openFPGALoader the pinned version and revision? */
    fun isCurrent(root: Path): Boolean {
        // A missing or unreadable manifest reads as an empty map, so the install counts as not
        // current.
        val manifest = ManagedTools.manifest(root.resolve("cysara-openfpgaloader.json"))
        // Manifest values are strings, so the revision is compared as text, e.g. 1 as "1".
        return manifest["openFPGALoader"] == VERSION && manifest["revision"] == "$PACKAGE_REVISION"
    }

    /** Package for the platform; the env var pair overrides the package. */
    fun packageFor(platform: String = ManagedTools.platform): ManagedTools.Package? {
        val override = System.getenv("CYSARA_OPENFPGALOADER_PACKAGE")
        if (!override.isNullOrBlank()) {
            // Without CYSARA_OPENFPGALOADER_SHA256 the digest is blank; ManagedTools.install skips
            // the check only when the package is a local file.
            return ManagedTools.Package(override, System.getenv("CYSARA_OPENFPGALOADER_SHA256") ?: "")
        }
        // An unlisted platform yields null, which install turns into an "unavailable" error.
        val digest = SHA256[platform] ?: return null
        // ManagedTools.install picks the extractor from the URL suffix, so this must stay in step
        // with it.
        val extension = if (platform.startsWith("windows")) "zip" else "tar.gz"
        // For linux-x64 this ends in
        // openfpgaloader-1.1.1-1/cysara-openfpgaloader-1.1.1-1-linux-x64.tar.gz.
        return ManagedTools.Package(
            "${ManagedTools.BASE}/openfpgaloader/$tag/cysara-openfpgaloader-$VERSION-$PACKAGE_REVISION-$platform.$extension",
            digest,
        )
    }

    /** Download and install the pinned openFPGALoader; incomplete/failed installs leave no partial root. */
    fun install(settings: ToolSettings, output: (String) -> Unit, cancellation: Cancellation, pkg: ManagedTools.Package? = packageFor()) {
        if (pkg == null) throw IOException(CysaraBundle.message("core.tools.package.unavailable", "openFPGALoader", ManagedTools.platform))
        output(CysaraBundle.message("core.tools.downloading", "openFPGALoader $VERSION"))
        val root = root(settings)
        // isInstalled doubles as the completeness check, run on the extracted tree before it
        // replaces root.
        ManagedTools.install(root, pkg, ::isInstalled, output, cancellation)
        output(CysaraBundle.message("core.tools.installed", "openFPGALoader", root))
    }
}
