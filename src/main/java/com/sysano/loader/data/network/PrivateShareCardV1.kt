/*
 * Serializable share card carrying a schema version; missing tags, cover flag or gallery count
 * decode as an empty list, false or zero.
 */
package com.sysano.loader.data.network

import kotlinx.serialization.Serializable

@Serializable
data class PrivateShareCardV1(
    val schemaVersion: Int,
    val type: String,
    val title: String,
    val description: String,
    val tags: List<String> = emptyList(),
    val hasCover: Boolean = false,
    val galleryCount: Int = 0
)
