/*
 * Serializable record of a listing's supported game build range, minimum loader and overlay
 * versions, and architectures.
 */
package com.sysano.loader.data.network

import kotlinx.serialization.Serializable

@Serializable
data class ListingCompatibility(
    val gameBuildMin: String,
    val gameBuildMax: String,
    val loaderVersionMin: String,
    val overlayVersionMin: String,
    val architectures: List<String>
)
