/*
 * Carries one accepted run through kotlinx.serialization: its sequence, active and credited
 * seconds, closed and duplicate flags, and acceptance time as a string.
 */
package com.sysano.loader.data.network

import kotlinx.serialization.Serializable

@Serializable
data class RuntimeAcceptedRunV1(
    val runId: String,
    val sequence: Long,
    val activeSeconds: Long,
    val creditedSeconds: Long,
    val closed: Boolean,
    val duplicate: Boolean,
    val acceptedAt: String
)
