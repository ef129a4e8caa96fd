/*
 * Holds one loaded page of market listings with its paging metadata.
 */
package com.sysano.loader.data.market

import com.sysano.loader.data.network.MarketFacets
import com.sysano.loader.data.network.MarketListing

/**
 * total defaults to items.size, so a page of 3 items reports 3 unless a count is passed.
 */
data class MarketPage(
    val items: List<MarketListing>,
    val fromCache: Boolean,
    val total: Int = items.size,
    val facets: MarketFacets = MarketFacets(),
    val nextCursor: String? = null,
    val v2Available: Boolean = true,
)
