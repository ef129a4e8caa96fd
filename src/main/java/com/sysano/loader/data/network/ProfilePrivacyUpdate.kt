/*
 * Carries optional profile privacy settings for kotlinx serialization; every field defaults to
 * null, so a caller can build one with any subset set.
 */
package com.sysano.loader.data.network

import kotlinx.serialization.Serializable

@Serializable
data class ProfilePrivacyUpdate(
    val visibility: String? = null,
    val discoverable: Boolean? = null,
    val showStats: Boolean? = null,
    val showPublishedListings: Boolean? = null
)
