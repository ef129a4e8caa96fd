/*
 * Room table market_queries maps each queryKey to a listingIds string and cachedAt.
 */
package com.sysano.loader.data.cache

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "market_queries")
data class CachedQuery(
    @PrimaryKey val queryKey: String,
    val listingIds: String,
    val cachedAt: Long,
)
