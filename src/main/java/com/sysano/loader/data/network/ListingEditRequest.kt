/*
 * Request body for editing a listing: every field defaults to null, and listingClass serializes
 * under the key "class".
 */
package com.sysano.loader.data.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ListingEditRequest(
    val title: String? = null,
    val description: String? = null,
    val tags: List<String>? = null,
    @SerialName("class") val listingClass: String? = null,
    val media: List<PublishMediaInput>? = null,
)
