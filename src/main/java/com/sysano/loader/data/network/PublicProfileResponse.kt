/*
 * Holds the single UserProfile found under the JSON key "profile".
 */
package com.sysano.loader.data.network

import kotlinx.serialization.Serializable

@Serializable
data class PublicProfileResponse(
    val profile: UserProfile
)
