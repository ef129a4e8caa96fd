/*
 * Serializable theme facets; every field has a default, so missing keys decode to empty lists or a
 * default presence facet.
 */
package com.sysano.loader.data.network

import kotlinx.serialization.Serializable

@Serializable
data class MarketThemeFacets(
    val layouts: List<MarketLayoutFacet> = emptyList(),
    val background: MarketPresenceFacet = MarketPresenceFacet(),
    val tabs: List<MarketCountBucket> = emptyList(),
)
