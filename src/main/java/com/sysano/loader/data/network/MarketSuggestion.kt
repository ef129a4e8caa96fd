/*
 * Serializable suggestion with a value, label and count; none has a default, so decoding needs all
 * three.
 */
package com.sysano.loader.data.network

import kotlinx.serialization.Serializable

@Serializable
data class MarketSuggestion(
    val value: String,
    val label: String,
    val count: Int,
)
