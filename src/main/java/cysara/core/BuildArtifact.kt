package cysara.core

import java.time.Instant

import kotlinx.serialization.Serializable

/** Metadata of a build output: its input fingerprint, bitstream, checksum and creation time. */
@Serializable
data class BuildArtifact(
    val fingerprint: String,
    val bitstream: String,
    val sha256: String,
    val createdAt: String = Instant.now().toString(),
)
