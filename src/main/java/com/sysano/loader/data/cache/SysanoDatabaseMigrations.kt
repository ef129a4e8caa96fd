/*
 * Carries an existing database from version 1 to 3: step 1 to 2 adds the three library tables, and
 * step 2 to 3 adds listing_interactions and local_configs. Both steps only create tables, so rows
 * already in other tables are untouched. After migrating, Room checks the tables against the
 * entity definitions, so the column names, types, nullability and primary keys here must match
 * those entities exactly.
 */
package com.sysano.loader.data.cache

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

val MIGRATION_1_2 =
    object : Migration(1, 2) {
        override fun migrate(db: SupportSQLiteDatabase) {
            // IF NOT EXISTS lets a step rerun without failing on a table that is already there;
            // listingId is this table's only nullable column.
            db.execSQL(
                "CREATE TABLE IF NOT EXISTS `library_items` (`id` TEXT NOT NULL, `listingId` TEXT, `payload` TEXT NOT NULL, `cachedAt` INTEGER NOT NULL, PRIMARY KEY(`id`))",
            )
            db.execSQL(
                """
                CREATE TABLE IF NOT EXISTS `library_pages`
                (`queryKey` TEXT NOT NULL, `itemIds` TEXT NOT NULL, `total` INTEGER NOT NULL,
                `nextCursor` TEXT, `revision` INTEGER NOT NULL, `v2Available` INTEGER NOT NULL,
                `cachedAt` INTEGER NOT NULL, PRIMARY KEY(`queryKey`))
                """.trimIndent(),
            )
            db.execSQL(
                """
                CREATE TABLE IF NOT EXISTS `library_media`
                (`url` TEXT NOT NULL, `listingId` TEXT NOT NULL, `sha256` TEXT NOT NULL,
                `width` INTEGER NOT NULL, `height` INTEGER NOT NULL, `cachedAt` INTEGER NOT NULL,
                PRIMARY KEY(`url`))
                """.trimIndent(),
            )
        }
    }

val MIGRATION_2_3 =
    object : Migration(2, 3) {
        override fun migrate(db: SupportSQLiteDatabase) {
            // likePending and savePending are the only nullable columns; every other column is NOT
            // NULL and needs a value on insert.
            db.execSQL(
                """
                CREATE TABLE IF NOT EXISTS `listing_interactions`
                (`key` TEXT NOT NULL, `accountId` TEXT NOT NULL, `listingId` TEXT NOT NULL,
                `liked` INTEGER NOT NULL, `saved` INTEGER NOT NULL, `likePending` INTEGER,
                `savePending` INTEGER, `likeVersion` INTEGER NOT NULL, `saveVersion` INTEGER NOT NULL,
                `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`key`))
                """.trimIndent(),
            )
            db.execSQL(
                """
                CREATE TABLE IF NOT EXISTS `local_configs`
                (`key` TEXT NOT NULL, `payload` TEXT NOT NULL, `cachedAt` INTEGER NOT NULL,
                PRIMARY KEY(`key`))
                """.trimIndent(),
            )
        }
    }
