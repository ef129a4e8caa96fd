/*
 * Serializable profile summary in which id, displayName and updatedAt are required, while username
 * and avatarUrl default to null when absent from decoded input.
 */
package com.sysano.loader.data.network

import kotlinx.serialization.Serializable

@Serializable
data class ProfileSearchSummary(
    val id: String,
    val displayName: String,
    val username: String? = null,
    val avatarUrl: String? = null,
    val updatedAt: String
)
