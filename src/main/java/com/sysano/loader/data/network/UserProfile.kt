/*
 * Carries a user's profile as a kotlinx-serializable value; decoding requires id and displayName,
 * and every other absent field takes its default.
 */
package com.sysano.loader.data.network

import kotlinx.serialization.Serializable

/**
 * Because of these defaults, partial payloads still decode, for example with schemaVersion 1 and
 * empty lists.
 */
@Serializable
data class UserProfile(
    val schemaVersion: Int = 1,
    val id: String,
    val displayName: String,
    val username: String? = null,
    val avatarUrl: String? = null,
    val bio: String = "",
    val privacy: ProfilePrivacy = ProfilePrivacy(),
    val joinedAt: String = "",
    val updatedAt: String = "",
    val publishedListingIds: List<String> = emptyList(),
    val likedListingIds: List<String> = emptyList(),
    val stats: ProfileStats = ProfileStats(),
    val runtimeSeconds: Long? = null
)
