/*
 * Models a signed package manifest: the file's identity, size, SHA-256 digest, signature,
 * signature algorithm and key ID.
 */
package com.sysano.loader.data.release

import kotlinx.serialization.Serializable

/**
 * No property has a default value, so decoding requires every field to be present.
 */
@Serializable
data class TesterOverlayManifestV1(
    val schemaVersion: Int,
    val channel: String,
    val component: String,
    val architecture: String,
    val packageFormat: String,
    val version: String,
    val fileName: String,
    val sizeBytes: Long,
    val sha256: String,
    val signatureAlgorithm: String,
    val keyId: String,
    val signature: String,
)
