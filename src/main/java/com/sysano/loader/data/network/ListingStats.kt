/*
 * Serializable listing engagement counts; any count missing from decoded data becomes zero.
 */
package com.sysano.loader.data.network

import kotlinx.serialization.Serializable

@Serializable
data class ListingStats(
    val views: Int = 0,
    val likes: Int = 0,
    val saves: Int = 0,
    val applications: Int = 0
)
