/*
 * Serializable profile-update reply; an absent runtimeSeconds decodes as 0 and access as null.
 */
package com.sysano.loader.data.network

import kotlinx.serialization.Serializable

@Serializable
data class UpdateProfileResponse(
    val profile: UserProfile,
    val settings: CloudSettings,
    val runtimeSeconds: Long = 0,
    val access: AccountAccessProjectionV1? = null,
)
