/*
 * Caches market query results and their listings, and every write also prunes rows whose cachedAt
 * is older than MAX_CACHE_AGE_MS. The replaceQuery method stores the listings before the query
 * record and then prunes both tables, all in one transaction.
 */
package com.sysano.loader.data.cache

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction

@Dao
abstract class MarketCacheDao {
    @Query("SELECT * FROM market_queries WHERE queryKey = :queryKey LIMIT 1")
    abstract suspend fun query(queryKey: String): CachedQuery?

    @Query("SELECT * FROM market_listings WHERE id IN (:ids)")
    abstract suspend fun listings(ids: List<String>): List<CachedListing>

    @Query("SELECT * FROM market_listings WHERE id = :id LIMIT 1")
    abstract suspend fun listing(id: String): CachedListing?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    protected abstract suspend fun upsertQuery(query: CachedQuery)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    protected abstract suspend fun upsertListings(items: List<CachedListing>)

    @Query("DELETE FROM market_listings WHERE cachedAt < :minimumTimestamp")
    protected abstract suspend fun deleteOldListings(minimumTimestamp: Long)

    @Query("DELETE FROM market_queries WHERE cachedAt < :minimumTimestamp")
    protected abstract suspend fun deleteOldQueries(minimumTimestamp: Long)

    @Transaction
    open suspend fun replaceQuery(query: CachedQuery, listings: List<CachedListing>) {
        // With an empty list the listing write is skipped, but the query record is still saved.
        if (listings.isNotEmpty()) {
            upsertListings(listings)
        }
        upsertQuery(query)
        // Rows with cachedAt strictly below the cutoff are removed, so with now at 1,000,000,000
        // ms the cutoff is 395,200,000.
        val cutoff = System.currentTimeMillis() - MAX_CACHE_AGE_MS
        deleteOldListings(cutoff)
        deleteOldQueries(cutoff)
    }

    @Transaction
    open suspend fun upsertListing(listing: CachedListing) {
        upsertListings(listOf(listing))
        // Only listings are pruned here, so stale query rows stay until the next replaceQuery.
        val cutoff = System.currentTimeMillis() - MAX_CACHE_AGE_MS
        deleteOldListings(cutoff)
    }

    private companion object {
        /**
         * Seven days in milliseconds is 604,800,000.
         */
        const val MAX_CACHE_AGE_MS = 7L * 24L * 60L * 60L * 1000L
    }
}
