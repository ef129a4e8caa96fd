/*
 * Wraps per-listing metrics with status flags; a payload without them decodes as approximate,
 * unverified and checkpoint-incomplete.
 */
package com.sysano.loader.data.network

import kotlinx.serialization.Serializable

@Serializable
data class MarketMetricsProjection(
    val generatedAt: String = "",
    val approximate: Boolean = true,
    val verified: Boolean = false,
    val checkpointComplete: Boolean = false,
    val items: List<MarketMetric> = emptyList()
)
