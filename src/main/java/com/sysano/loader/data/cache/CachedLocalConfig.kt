/*
 * Room table local_configs stores one string payload per key, with cachedAt.
 */
package com.sysano.loader.data.cache

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "local_configs")
data class CachedLocalConfig(
    @PrimaryKey val key: String,
    val payload: String,
    val cachedAt: Long,
)
