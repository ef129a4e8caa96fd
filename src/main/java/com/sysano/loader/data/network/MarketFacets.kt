/*
 * Groups the market facets for serialization: skin count, rarities, presence and themes.
 */
package com.sysano.loader.data.network

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so absent keys decode to default facets.
 */
@Serializable
data class MarketFacets(
    val skinCount: MarketSkinCountFacet = MarketSkinCountFacet(),
    val rarities: List<MarketRarityFacet> = emptyList(),
    val presence: MarketPresenceFacets = MarketPresenceFacets(),
    val themes: MarketThemeFacets = MarketThemeFacets()
)
