/*
 * Groups one with/without count pair for each category: stickers, charms, shields and statTrack.
 */
package com.sysano.loader.data.network

import kotlinx.serialization.Serializable

/**
 * Categories absent from decoded input become pairs with both counts at zero.
 */
@Serializable
data class MarketPresenceFacets(
    val stickers: MarketPresenceFacet = MarketPresenceFacet(),
    val charms: MarketPresenceFacet = MarketPresenceFacet(),
    val shields: MarketPresenceFacet = MarketPresenceFacet(),
    val statTrack: MarketPresenceFacet = MarketPresenceFacet(),
)
