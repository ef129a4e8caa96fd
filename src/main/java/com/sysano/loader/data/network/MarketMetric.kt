/*
 * Holds one listing's engagement counts as a serializable record; count fields missing from input
 * decode as zero.
 */
package com.sysano.loader.data.network

import kotlinx.serialization.Serializable

@Serializable
data class MarketMetric(
    val listingId: String,
    val views: Int = 0,
    val likes: Int = 0,
    val saves: Int = 0,
    val applications: Int = 0,
    val updatedAt: String = ""
)
