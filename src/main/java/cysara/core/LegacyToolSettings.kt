package cysara.core

import kotlinx.serialization.Serializable

/**
 * Persisted external-tool settings; every field defaults to empty.
 */
@Serializable
internal data class LegacyToolSettings(
    val suiteDirectory: String = "",
    val yowaspDirectory: String = "",
    val overrides: Map<String, String> = emptyMap(),
    val probeSerial: String = "",
    val probeBusDevice: String = "",
    val cable: String = "",
)
