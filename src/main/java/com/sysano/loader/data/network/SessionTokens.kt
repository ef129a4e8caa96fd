/*
 * Serializable access and refresh tokens, each with an expiry string.
 */
package com.sysano.loader.data.network

import kotlinx.serialization.Serializable

@Serializable
data class SessionTokens(
    val accessToken: String,
    val accessTokenExpiresAt: String,
    val refreshToken: String,
    val refreshTokenExpiresAt: String,
    val profileId: String? = null,
)
