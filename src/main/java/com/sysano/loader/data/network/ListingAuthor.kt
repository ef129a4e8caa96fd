/*
 * Serializable author record; username and avatarUrl fall back to null when missing from decoded
 * input.
 */
package com.sysano.loader.data.network

import kotlinx.serialization.Serializable

@Serializable
data class ListingAuthor(
    val id: String,
    val displayName: String,
    val username: String? = null,
    val avatarUrl: String? = null,
)
