/*
 * Serializable payload pairing a listing id with a single boolean value.
 */
package com.sysano.loader.data.network

import kotlinx.serialization.Serializable

@Serializable
data class ListingActionRequest(
    val listingId: String,
    val value: Boolean,
)
