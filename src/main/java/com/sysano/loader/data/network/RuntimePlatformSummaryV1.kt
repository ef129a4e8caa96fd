/*
 * Serializable seconds total, where lastActiveAt becomes null when it is missing from decoded
 * input.
 */
package com.sysano.loader.data.network

import kotlinx.serialization.Serializable

@Serializable
data class RuntimePlatformSummaryV1(
    val seconds: Long,
    val lastActiveAt: String? = null
)
