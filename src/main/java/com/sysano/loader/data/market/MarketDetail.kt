package com.sysano.loader.data.market

import com.sysano.loader.data.network.MarketListing

/**
 * A listing as the market detail screen shows it; fromCache is true when the network failed and the
 * Room copy was served instead.
 */
data class MarketDetail(
    val listing: MarketListing,
    val fromCache: Boolean,
)
