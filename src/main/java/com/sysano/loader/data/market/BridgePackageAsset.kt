/*
 * Describes one downloadable asset by URL, sha256 string, MIME type and file name.
 */
package com.sysano.loader.data.market

data class BridgePackageAsset(
    val downloadUrl: String,
    val sha256: String,
    val mimeType: String,
    val fileName: String,
)
