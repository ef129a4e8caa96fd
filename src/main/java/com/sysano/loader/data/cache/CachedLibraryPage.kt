package com.sysano.loader.data.cache

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One library page: the ids of its items, kept together in one text column, and its paging state.
 */
@Entity(tableName = "library_pages")
data class CachedLibraryPage(
    @PrimaryKey val queryKey: String,
    val itemIds: String,
    val total: Int,
    val nextCursor: String?,
    val revision: Int,
    val v2Available: Boolean,
    val cachedAt: Long,
)
