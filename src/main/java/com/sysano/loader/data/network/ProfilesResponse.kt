/*
 * Serializable page of profile summaries; nextCursor decodes to null when the input omits it.
 */
package com.sysano.loader.data.network

import kotlinx.serialization.Serializable

@Serializable
data class ProfilesResponse(
    val items: List<ProfileSearchSummary>,
    val generatedAt: String,
    val nextCursor: String? = null,
)
