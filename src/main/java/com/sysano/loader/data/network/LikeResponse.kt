/*
 * Decoded reply with one required liked flag; a payload without it fails to decode.
 */
package com.sysano.loader.data.network

import kotlinx.serialization.Serializable

@Serializable
data class LikeResponse(
    val liked: Boolean,
)
