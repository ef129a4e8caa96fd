/*
 * Serializable release manifest holding a list of releases and a signature; no field has a
 * default, so decoding needs every one of them.
 */
package com.sysano.loader.data.network

import kotlinx.serialization.Serializable

@Serializable
data class ClosedBetaReleaseManifestV1(
    val schemaVersion: Int,
    val manifestId: String,
    val channel: String,
    val publishedAt: String,
    val releases: List<ClosedBetaProductReleaseV1>,
    val signature: ManifestSignature,
)
