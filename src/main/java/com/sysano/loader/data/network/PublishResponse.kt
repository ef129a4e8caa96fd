/*
 * Serializable wrapper holding the single MarketListing of a publish reply.
 */
package com.sysano.loader.data.network

import kotlinx.serialization.Serializable

@Serializable
data class PublishResponse(
    val listing: MarketListing,
)
