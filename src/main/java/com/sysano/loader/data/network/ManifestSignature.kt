/*
 * Holds a serializable signature as algorithm, key identifier and value, all three required when
 * decoded.
 */
package com.sysano.loader.data.network

import kotlinx.serialization.Serializable

@Serializable
data class ManifestSignature(
    val algorithm: String,
    val keyId: String,
    val value: String,
)
