/*
 * Serializable holder for a versioned download receipt, its expiry and download path.
 */
package com.sysano.loader.data.network

import kotlinx.serialization.Serializable

@Serializable
class BetaDownloadReceiptV1(
    val schemaVersion: Int,
    val receipt: String,
    val expiresAt: String,
    val downloadPath: String,
) {
    /**
     * Hides the receipt value when the object is printed or logged.
     */
    override fun toString(): String = "BetaDownloadReceiptV1(receipt=<redacted>)"

}
