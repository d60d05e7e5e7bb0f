/*
 * Converts a legacy tool settings file into ToolSettings, returning null when no regular file
 * exists at the path. Every field is carried across as is, except overrides, which are copied into
 * a new mutable map.
 */
package cysara.core

import java.nio.file.Files
import java.nio.file.Path

internal fun readLegacyToolSettings(path: Path = ToolSettings.legacyPath): ToolSettings? =
    if (!Files.isRegularFile(path)) {
        null
    } else {
        val legacy = JsonFiles.read(path, LegacyToolSettings.serializer())
        ToolSettings(
            suiteDirectory = legacy.suiteDirectory,
            yowaspDirectory = legacy.yowaspDirectory,
            overrides = legacy.overrides.toMutableMap(),
            probeSerial = legacy.probeSerial,
            probeBusDevice = legacy.probeBusDevice,
            cable = legacy.cable,
        )
    }
