/*
 * Serializable runtime report tying a sequence number, active seconds and a closed flag to one
 * client instance and platform.
 */
package com.sysano.loader.data.network

import kotlinx.serialization.Serializable

@Serializable
data class RuntimeRunReportV1(
    val clientInstanceId: String,
    val platform: String,
    val sequence: Int,
    val activeSeconds: Long,
    val closed: Boolean
)
