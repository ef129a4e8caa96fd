/*
 * Decoded apply result; deduplicated becomes false when the payload omits that field.
 */
package com.sysano.loader.data.network

import kotlinx.serialization.Serializable

@Serializable
data class ApplyResponse(
    val recorded: Boolean,
    val deduplicated: Boolean = false,
)
