/*
 * Holds a with and without count pair, both zero when absent from decoded input.
 */
package com.sysano.loader.data.network

import kotlinx.serialization.Serializable

@Serializable
data class MarketPresenceFacet(
    val with: Int = 0,
    val without: Int = 0,
)
