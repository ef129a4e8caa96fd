package com.sysano.loader.data.network

import kotlinx.serialization.Serializable

/** Envelope for entitled-release metadata. */
@Serializable
data class EntitledReleaseManifestV1(
    val schemaVersion: Int,
    val channel: String,
    val manifestId: String,
    val publishedAt: String,
    val manifest: ClosedBetaReleaseManifestV1,
    val assets: List<EntitledReleaseAssetV1>,
)
