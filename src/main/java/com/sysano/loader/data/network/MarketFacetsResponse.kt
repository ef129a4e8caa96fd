/*
 * Serializable envelope holding a schema version, total, generation string and facet data.
 */
package com.sysano.loader.data.network

import kotlinx.serialization.Serializable

@Serializable
data class MarketFacetsResponse(
    val schemaVersion: Int,
    val total: Int,
    val generatedAt: String,
    val facets: MarketFacets = MarketFacets(),
)
