/*
 * Serializable pairing of a layout string with its count; both fields are required when decoding.
 */
package com.sysano.loader.data.network

import kotlinx.serialization.Serializable

@Serializable
data class MarketLayoutFacet(
    val layout: String,
    val count: Int,
)
