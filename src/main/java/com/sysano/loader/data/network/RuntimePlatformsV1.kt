/*
 * Serializable holder pairing a Windows runtime summary with an Android one.
 */
package com.sysano.loader.data.network

import kotlinx.serialization.Serializable

@Serializable
data class RuntimePlatformsV1(
    val windows: RuntimePlatformSummaryV1,
    val android: RuntimePlatformSummaryV1
)
