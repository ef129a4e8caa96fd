/*
 * Serializable suggestions payload: a schema version and kind tag alongside the suggestion items.
 */
package com.sysano.loader.data.network

import kotlinx.serialization.Serializable

@Serializable
data class MarketSuggestionsResponse(
    val schemaVersion: Int,
    val kind: String,
    val items: List<MarketSuggestion>,
)
