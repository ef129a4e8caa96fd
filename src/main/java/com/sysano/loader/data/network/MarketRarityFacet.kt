/*
 * Serializable record pairing a rarity number with its count; both fields are required when
 * decoding.
 */
package com.sysano.loader.data.network

import kotlinx.serialization.Serializable

@Serializable
data class MarketRarityFacet(
    val rarity: Int,
    val count: Int,
)
