/*
 * Reads and writes JSON files through one shared kotlinx.serialization configuration, turning
 * parse failures into InvalidDataException and replacing targets through a temporary sibling file.
 * The reified overloads look up the serializer for T and delegate to the explicit ones.
 */
package cysara.core

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.serializer
import cysara.CysaraBundle
import kotlin.io.path.name
import kotlin.io.path.readText
import kotlin.io.path.writeText

object JsonFiles {
    val format: Json =
        Json {
            prettyPrint = true
            encodeDefaults = true
            // Unknown keys are skipped on read, while encodeDefaults and explicitNulls make writes
            // include every property, nulls included.
            ignoreUnknownKeys = true
            explicitNulls = true
        }

    inline fun <reified T> read(path: Path): T = read(path, serializer<T>())

    fun <T> read(
        path: Path,
        serializer: KSerializer<T>,
    ): T =
        try {
            format.decodeFromString(serializer, path.readText())
        } catch (e: SerializationException) {
            throw InvalidDataException(CysaraBundle.message("core.project.json.invalid", path, e.message))
        } catch (e: IllegalArgumentException) {
            // SerializationException is itself an IllegalArgumentException; this second catch
            // wraps any other one thrown while decoding, while IOException from reading propagates
            // unchanged.
            throw InvalidDataException(CysaraBundle.message("core.project.json.invalid", path, e.message))
        }

    inline fun <reified T> write(
        path: Path,
        value: T,
    ) {
        write(path, value, serializer<T>())
    }

    fun <T> write(
        path: Path,
        value: T,
        serializer: KSerializer<T>,
    ) {
        // The path is made absolute so that a bare file name still has a parent directory to
        // create.
        val parent = path.toAbsolutePath().parent
        Files.createDirectories(parent)
        // Write to a sibling first, then move it over the target atomically.
        val temp = path.resolveSibling(path.name + ".tmp")
        temp.writeText(format.encodeToString(serializer, value))
        // Readers see either the old or the new content, never a partial write.
        Files.move(temp, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
    }
}
