/*
 * Declares the Room database over seven cached entity tables and exposes one DAO per cache area,
 * whose implementations Room supplies.
 */
package com.sysano.loader.data.cache

import androidx.room.Database
import androidx.room.RoomDatabase

/**
 * Version 3 is where MIGRATION_2_3 ends; exportSchema false means no schema file is written at
 * build.
 */
@Database(
    entities = [
        CachedListing::class,
        CachedQuery::class,
        CachedLibraryItem::class,
        CachedLibraryPage::class,
        CachedLibraryMedia::class,
        CachedListingInteraction::class,
        CachedLocalConfig::class,
    ],
    version = 3,
    exportSchema = false,
)
public abstract class SysanoDatabase : RoomDatabase() {
    abstract fun marketCache(): MarketCacheDao

    abstract fun libraryCache(): LibraryCacheDao

    abstract fun interactionCache(): InteractionCacheDao

    abstract fun localConfigCache(): LocalConfigCacheDao
}
