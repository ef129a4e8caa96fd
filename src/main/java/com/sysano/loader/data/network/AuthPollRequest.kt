/*
 * Serializable request body with the same state and codeVerifier fields as the exchange request,
 * without code.
 */
package com.sysano.loader.data.network

import kotlinx.serialization.Serializable

@Serializable
data class AuthPollRequest(
    val state: String,
    val codeVerifier: String,
)
