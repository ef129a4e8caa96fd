/*
 * Pairs a listing with its metrics, which fall back to a default projection when missing from the
 * decoded input.
 */
package com.sysano.loader.data.network

import kotlinx.serialization.Serializable

@Serializable
data class ListingDetailResponse(
    val listing: MarketListing,
    val metrics: MarketMetricsProjection = MarketMetricsProjection()
)
