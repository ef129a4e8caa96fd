/*
 * Groups a listing's optional cover and gallery, which default to null and empty when absent.
 */
package com.sysano.loader.data.network

import kotlinx.serialization.Serializable

@Serializable
data class ListingMediaSet(
    val cover: ListingMedia? = null,
    val gallery: List<ListingMedia> = emptyList()
)
