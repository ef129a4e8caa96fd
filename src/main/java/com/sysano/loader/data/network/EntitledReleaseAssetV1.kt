/*
 * Serializable record for one release asset, giving its identity fields, byte size, SHA-256 digest
 * and receipt path.
 */
package com.sysano.loader.data.network

import kotlinx.serialization.Serializable

@Serializable
data class EntitledReleaseAssetV1(
    val assetId: String,
    val component: String,
    val architecture: String,
    val version: String,
    val sizeBytes: Long,
    val sha256: String,
    val receiptPath: String
)
