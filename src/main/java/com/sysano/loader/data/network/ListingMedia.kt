/*
 * Serializable metadata for one media item, carrying its location, thumbnail, type, dimensions and
 * a SHA-256 hash as text.
 */
package com.sysano.loader.data.network

import kotlinx.serialization.Serializable

@Serializable
data class ListingMedia(
    val id: String,
    val url: String,
    val thumbnailUrl: String,
    val mimeType: String,
    val width: Int,
    val height: Int,
    val sha256: String,
)
