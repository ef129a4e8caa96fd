/*
 * Holds the decoded account response: profile, cloud settings, usage and library counters, and
 * optional access data.
 */
package com.sysano.loader.data.network

import kotlinx.serialization.Serializable

/**
 * When these keys are missing from the JSON, the counters decode as zero and access decodes as
 * null.
 */
@Serializable
data class MeResponse(
    val profile: UserProfile,
    val settings: CloudSettings,
    val runtimeSeconds: Long = 0,
    val libraryRevision: Int = 0,
    val libraryItems: Int = 0,
    val access: AccountAccessProjectionV1? = null
)
