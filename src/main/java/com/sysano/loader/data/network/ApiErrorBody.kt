/*
 * Serializable API error payload, where missing fields fall back to a generic failure code and
 * message.
 */
package com.sysano.loader.data.network

import kotlinx.serialization.Serializable

@Serializable
data class ApiErrorBody(
    val code: String = "REQUEST_FAILED",
    val message: String = "Request failed",
    val requestId: String? = null,
    val details: ApiErrorDetails? = null
)
