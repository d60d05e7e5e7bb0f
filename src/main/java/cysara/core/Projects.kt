/*
 * Reads line-based resource indexes and computes SHA-256 digests rendered as uppercase hex.
 */
package cysara.core

import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest

/**
 * Blank lines are dropped. A missing resource throws IllegalStateException.
 */
fun resourceIndex(name: String): List<String> =
    BoardCatalog::class.java.getResource("/cysara/$name")?.readText()?.lines()?.filter(String::isNotBlank)
        ?: error("missing resource index $name")

/**
 * Two uppercase digits per byte, so byte -1 becomes "FF".
 */
internal fun ByteArray.toHex(): String = joinToString("") { "%02X".format(it) }

internal fun sha256(path: Path): String {
    val hash = MessageDigest.getInstance("SHA-256")
    Files.newInputStream(path).use { input ->
        val buffer = ByteArray(1 shl 17)
        while (true) {
            val n = input.read(buffer)
            if (n < 0) break
            hash.update(buffer, 0, n)
        }
    }
    return hash.digest().toHex()
}

/**
 * The JVM name keeps this extension from clashing with the top-level sha256(Path) signature.
 */
@JvmName("sha256Of")
internal fun Path.sha256(): String = sha256(this)
