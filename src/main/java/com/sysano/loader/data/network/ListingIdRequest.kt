/*
 * Serializable request body that carries only one listing's identifier.
 */
package com.sysano.loader.data.network

import kotlinx.serialization.Serializable

@Serializable
data class ListingIdRequest(
    val listingId: String,
)
