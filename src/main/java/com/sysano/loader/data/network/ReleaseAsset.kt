/*
 * Holds one release asset's download URL, SHA-256 digest, size and signature, decoded from JSON.
 */
package com.sysano.loader.data.network

import kotlinx.serialization.Serializable

/**
 * Keys defaulting to null may be absent; the others must be present.
 */
@Serializable
data class ReleaseAsset(
    val component: String? = null,
    val architecture: String,
    val packageFormat: String? = null,
    val version: String? = null,
    val releaseNotes: String? = null,
    val minimumClientVersion: String? = null,
    val downloadUrl: String,
    val sha256: String,
    val sizeBytes: Long,
    val certificateSha256: String? = null,
    val signatureAlgorithm: String,
    val signature: String,
)
