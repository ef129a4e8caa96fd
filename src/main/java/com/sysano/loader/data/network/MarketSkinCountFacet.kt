/*
 * Serializable range facet; when decoded input omits min, max or buckets, they become 1, 512 and
 * empty.
 */
package com.sysano.loader.data.network

import kotlinx.serialization.Serializable

@Serializable
data class MarketSkinCountFacet(
    val min: Int = 1,
    val max: Int = 512,
    val buckets: List<MarketCountBucket> = emptyList(),
)
