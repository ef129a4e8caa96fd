package com.sysano.loader.data.cache

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One image of a library listing, keyed by its url.
 */
@Entity(tableName = "library_media")
data class CachedLibraryMedia(
    @PrimaryKey val url: String,
    val listingId: String,
    val sha256: String,
    val width: Int,
    val height: Int,
    val cachedAt: Long,
)
