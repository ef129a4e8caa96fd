package com.sysano.loader.data.cache

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One market listing, kept as its serialized JSON under the listing id.
 */
@Entity(tableName = "market_listings")
data class CachedListing(
    @PrimaryKey val id: String,
    val payload: String,
    val cachedAt: Long,
)
