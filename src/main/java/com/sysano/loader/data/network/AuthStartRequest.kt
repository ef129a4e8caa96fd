/*
 * Serializable request that starts auth with a code challenge; unless set, the challenge method is
 * S256 and the method is protocol.
 */
package com.sysano.loader.data.network

import kotlinx.serialization.Serializable

@Serializable
data class AuthStartRequest(
    val codeChallenge: String,
    val codeChallengeMethod: String = "S256",
    val method: String = "protocol",
    val clientInstanceId: String,
    val deviceName: String,
)
