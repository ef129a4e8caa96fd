package com.sysano.loader.data.cache

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One library card, kept as its serialized JSON under its account-scoped id.
 */
@Entity(tableName = "library_items")
data class CachedLibraryItem(
    @PrimaryKey val id: String,
    val listingId: String?,
    val payload: String,
    val cachedAt: Long,
)
