package com.sysano.loader.data.network

import kotlinx.serialization.Serializable

/**
 * Holds both manifest schemas: version 1 lists [assets] with version, minimumLoaderVersion and
 * releaseNotes at the top; version 2 names a manifestId and lists one entry per component in
 * [releases]. Fields of the other schema decode as null or empty; ReleaseVerifier checks which
 * ones are present.
 */
@Serializable
data class ReleaseManifest(
    val schemaVersion: Int,
    val channel: String,
    val publishedAt: String,
    val manifestId: String? = null,
    val version: String? = null,
    val minimumLoaderVersion: String? = null,
    val releaseNotes: String? = null,
    val assets: List<ReleaseAsset> = emptyList(),
    val releases: List<ReleaseAsset> = emptyList(),
    val signature: ManifestSignature? = null,
)
