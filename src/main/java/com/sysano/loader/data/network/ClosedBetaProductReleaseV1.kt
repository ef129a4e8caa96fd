/*
 * Holds one closed-beta product release read from the network: what build it is, the minimum
 * client version, a SHA-256 digest, the size, a signature and delivery details.
 */
package com.sysano.loader.data.network

import kotlinx.serialization.Serializable

/**
 * The generated serializer treats certificateSha256 as optional because it defaults to null, while
 * every other property has no default and must be present in the input.
 */
@Serializable
data class ClosedBetaProductReleaseV1(
    val component: String,
    val architecture: String,
    val packageFormat: String,
    val version: String,
    val releaseNotes: String,
    val minimumClientVersion: String,
    val sha256: String,
    val sizeBytes: Long,
    val signatureAlgorithm: String,
    val signature: String,
    val delivery: ClosedBetaReleaseDeliveryV1,
    val certificateSha256: String? = null
)
