/*
 * Serializable pair of a rarity value and the count for it.
 */
package com.sysano.loader.data.network

import kotlinx.serialization.Serializable

@Serializable
data class RarityCount(
    val rarity: Int,
    val count: Int,
)
