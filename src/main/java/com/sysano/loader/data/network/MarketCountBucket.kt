/*
 * Serializable bucket pairing min and max bounds with a count.
 */
package com.sysano.loader.data.network

import kotlinx.serialization.Serializable

@Serializable
data class MarketCountBucket(
    val min: Int,
    val max: Int,
    val count: Int
)
