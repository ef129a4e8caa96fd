/*
 * Bundles two required strings into one kotlinx-serializable value.
 */
package com.sysano.loader.data.network

import kotlinx.serialization.Serializable

/**
 * Neither field has a default, so decoding fails if either is missing.
 */
@Serializable
data class RefreshRequest(
    val refreshToken: String,
    val rotationId: String
)
