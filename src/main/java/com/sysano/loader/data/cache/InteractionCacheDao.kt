/*
 * Declares three suspending calls on listing_interactions: a replacing upsert, a lookup by account
 * and listing, and the account's rows that have either pending flag set.
 */
package com.sysano.loader.data.cache

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
abstract class InteractionCacheDao {
    /**
     * A row whose key already exists is replaced as a whole.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract suspend fun upsert(value: CachedListingInteraction)

    @Query("SELECT * FROM listing_interactions WHERE accountId = :accountId AND listingId = :listingId LIMIT 1")
    abstract suspend fun interaction(
        accountId: String,
        listingId: String,
    ): CachedListingInteraction?

    @Query("SELECT * FROM listing_interactions WHERE accountId = :accountId AND (likePending IS NOT NULL OR savePending IS NOT NULL)")
    abstract suspend fun pending(accountId: String): List<CachedListingInteraction>
}
