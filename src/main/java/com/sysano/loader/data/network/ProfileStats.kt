/*
 * Serializable profile counters; any count missing from the decoded input defaults to zero.
 */
package com.sysano.loader.data.network

import kotlinx.serialization.Serializable

@Serializable
data class ProfileStats(
    val publications: Int = 0,
    val likes: Int = 0,
    val saves: Int = 0,
    val applications: Int = 0,
)
