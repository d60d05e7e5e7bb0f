/*
 * Builds the update-service addresses from one base that is read again on every access, so setting
 * the JVM property at runtime affects the next read. Patch file names combine two build numbers
 * with CPU and OS tags.
 */
package cysara.settings

import com.intellij.openapi.util.BuildNumber
import com.intellij.openapi.util.SystemInfoRt
import com.intellij.util.system.CpuArch

/**
 * 自動更新服務的位址來源。
 *
 * 位址可由 JVM 屬性 `cysara.updates.url` 覆寫。
 */
object CysaraUpdates {

    const val DEFAULT_BASE = "https://files.example/cysara-coder/updates"
    const val BASE_PROPERTY = "cysara.updates.url"

    /**
     * A blank property falls back to the default. Trailing slashes are trimmed so the "/" joins
     * below never double, e.g. "mirror/updates//" becomes "mirror/updates".
     */
    val base: String
        get() = System.getProperty(BASE_PROPERTY)?.takeIf { it.isNotBlank() }?.trimEnd('/')
            ?: DEFAULT_BASE

    /** 自訂外掛片庫（updatePlugins.xml）。 */
    val pluginRepository: String get() = "$base/updatePlugins.xml"

    /** IDE 本體更新 metadata。 */
    val ideMetadata: String get() = "$base/updates.xml"

    /** 下載中心頁。 */
    val downloadPage: String get() = "$base/download.html"

    /**
     * 外掛 patch 更新檔位址：
     * patches/NC-<fromBuild>-<toBuild>-patch[-aarch64]-<os>.jar
     */
    fun patch(
        from: BuildNumber,
        to: BuildNumber,
        arm64: Boolean = CpuArch.isArm64(),
        os: String = currentOs(),
    ): String = "$base/patches/NC-${from.withoutProductCode()}-" +
        "${to.withoutProductCode()}-patch${if (arm64) "-aarch64" else ""}-$os.jar"

    /**
     * Any OS that is neither Windows nor macOS, Linux included, maps to "unix" in patch names.
     */
    private fun currentOs(): String = when {
        SystemInfoRt.isWindows -> "win"
        SystemInfoRt.isMac -> "mac"
        else -> "unix"
    }
}
