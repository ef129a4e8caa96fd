package com.sysano.loader.data.cache

import androidx.room.Entity

/**
 * Rows are keyed by the account and listing pair, not by key, so a second row with the same pair
 * replaces the first.
 */
@Entity(tableName = "listing_interactions", primaryKeys = ["accountId", "listingId"])
data class CachedListingInteraction(
    val key: String,
    val accountId: String,
    val listingId: String,
    val liked: Boolean,
    val saved: Boolean,
    val likePending: Boolean?,
    val savePending: Boolean?,
    val likeVersion: Long,
    val saveVersion: Long,
    val updatedAt: Long,
)
