/*
 * Serializable reply to an auth poll; a missing code decodes as null.
 */
package com.sysano.loader.data.network

import kotlinx.serialization.Serializable

@Serializable
data class AuthPollResponse(
    val status: String,
    val code: String? = null,
    val expiresAt: String,
)
