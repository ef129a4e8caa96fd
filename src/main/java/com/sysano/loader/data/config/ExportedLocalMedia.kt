/*
 * Holds one media asset's id, MIME type, width, height and Base64-encoded data.
 */
package com.sysano.loader.data.config

data class ExportedLocalMedia(
    val assetId: String,
    val mimeType: String,
    val width: Int,
    val height: Int,
    val dataBase64: String
)
