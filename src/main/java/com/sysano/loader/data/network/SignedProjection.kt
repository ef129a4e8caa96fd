/*
 * Serializable record holding a signed value alongside its algorithm name and key id.
 */
package com.sysano.loader.data.network

import kotlinx.serialization.Serializable

@Serializable
data class SignedProjection(
    val algorithm: String,
    val keyId: String,
    val value: String,
)
