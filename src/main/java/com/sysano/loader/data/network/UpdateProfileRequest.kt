/*
 * Serializable profile patch; updateBio fills only bio, leaving privacy null.
 */
package com.sysano.loader.data.network

import kotlinx.serialization.Serializable

@Serializable
data class UpdateProfileRequest(
    val bio: String? = null,
    val privacy: ProfilePrivacyUpdate? = null,
)
