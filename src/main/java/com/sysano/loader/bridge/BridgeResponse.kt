/*
 * Holds one bridge reply: request id, success flag, code, message, server time and JSON payload.
 */
package com.sysano.loader.bridge

import kotlinx.serialization.json.JsonObject

data class BridgeResponse(
    val protocol: String,
    val requestId: String,
    val ok: Boolean,
    val code: String,
    val message: String,
    val serverTime: Long,
    val payload: JsonObject
)
