/*
 * Serializable request body holding state, code and codeVerifier; none has a default, so all are
 * required.
 */
package com.sysano.loader.data.network

import kotlinx.serialization.Serializable

@Serializable
data class AuthExchangeRequest(
    val state: String,
    val code: String,
    val codeVerifier: String,
)
