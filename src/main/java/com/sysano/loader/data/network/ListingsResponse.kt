/*
 * Serializable page of market listings in which only items and generatedAt must be present, and
 * every other field falls back to its default.
 */
package com.sysano.loader.data.network

import kotlinx.serialization.Serializable

@Serializable
data class ListingsResponse(
    val items: List<MarketListing>,
    val generatedAt: String,
    val approximateStats: Boolean = true,
    val metrics: MarketMetricsProjection = MarketMetricsProjection(),
    val nextCursor: String? = null
)
