/*
 * Serializable profile privacy settings in which each field has a default, so absent fields decode
 * as "public" visibility, discoverable, and showing stats and published listings.
 */
package com.sysano.loader.data.network

import kotlinx.serialization.Serializable

@Serializable
data class ProfilePrivacy(
    val visibility: String = "public",
    val discoverable: Boolean = true,
    val showStats: Boolean = true,
    val showPublishedListings: Boolean = true
)
