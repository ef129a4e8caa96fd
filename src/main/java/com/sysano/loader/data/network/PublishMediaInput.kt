/*
 * Describes one entry of a publish request's media list: kind, MIME type, pixel dimensions and
 * Base64-encoded content.
 */
package com.sysano.loader.data.network

import kotlinx.serialization.Serializable

@Serializable
data class PublishMediaInput(
    val assetId: String? = null,
    val kind: String,
    val mimeType: String,
    val width: Int,
    val height: Int,
    val dataBase64: String
)
