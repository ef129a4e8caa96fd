/*
 * Serializable delivery record for a release: only kind must be present when decoding, and the
 * other fields default to null when absent.
 */
package com.sysano.loader.data.network

import kotlinx.serialization.Serializable

@Serializable
data class ClosedBetaReleaseDeliveryV1(
    val kind: String,
    val assetId: String? = null,
    val receiptPath: String? = null,
    val downloadUrl: String? = null,
)
