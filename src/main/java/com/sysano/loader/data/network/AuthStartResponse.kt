/*
 * Serializable holder for an auth start reply: state, method, two URLs and an expiry string.
 */
package com.sysano.loader.data.network

import kotlinx.serialization.Serializable

@Serializable
data class AuthStartResponse(
    val state: String,
    val method: String,
    val telegramUrl: String,
    val miniAppUrl: String,
    val expiresAt: String,
)
