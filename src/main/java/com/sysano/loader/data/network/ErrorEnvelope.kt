/*
 * Wraps an optional API error body, which decodes as null when the error key is absent.
 */
package com.sysano.loader.data.network

import kotlinx.serialization.Serializable

@Serializable
data class ErrorEnvelope(
    val error: ApiErrorBody? = null,
)
