package com.sysano.loader.data.cache

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Rows are keyed by key, which callers build from the account and listing pair, so a second row
 * with the same pair replaces the first.
 */
@Entity(tableName = "listing_interactions")
data class CachedListingInteraction(
    @PrimaryKey val key: String,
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
