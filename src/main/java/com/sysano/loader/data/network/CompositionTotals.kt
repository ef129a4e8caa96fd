/*
 * Serializable per-category counts; any field absent from decoded input becomes zero.
 */
package com.sysano.loader.data.network

import kotlinx.serialization.Serializable

@Serializable
data class CompositionTotals(
    val skins: Int = 0,
    val stickers: Int = 0,
    val shields: Int = 0,
    val charms: Int = 0,
)
