/*
 * Serializable snapshot of one listing's liked and saved flags.
 */
package com.sysano.loader.data.network

import kotlinx.serialization.Serializable

@Serializable
data class ListingInteractionState(
    val listingId: String,
    val liked: Boolean,
    val saved: Boolean,
)
