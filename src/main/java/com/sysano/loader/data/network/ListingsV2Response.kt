/*
 * Decodes one listings payload with kotlinx.serialization; schemaVersion, items, total and
 * generatedAt are required, while the other fields take their defaults when absent.
 */
package com.sysano.loader.data.network

import kotlinx.serialization.Serializable

@Serializable
data class ListingsV2Response(
    val schemaVersion: Int,
    val items: List<MarketListing>,
    val total: Int,
    val generatedAt: String,
    val approximateStats: Boolean = true,
    val metrics: MarketMetricsProjection = MarketMetricsProjection(),
    val facets: MarketFacets = MarketFacets(),
    val nextCursor: String? = null,
)
