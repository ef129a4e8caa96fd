/*
 * Serializable receipt that bundles a private share card with the URL to open it and an expiry
 * string.
 */
package com.sysano.loader.data.network

import kotlinx.serialization.Serializable

@Serializable
data class ShareOpenReceiptV1(
    val schemaVersion: Int,
    val receiptId: String,
    val expiresAt: String,
    val card: PrivateShareCardV1,
    val openUrl: String,
)
