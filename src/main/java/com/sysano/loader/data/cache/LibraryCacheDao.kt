package com.sysano.loader.data.cache

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Upsert

@Dao
abstract class LibraryCacheDao {
    @Query("SELECT * FROM library_page_cache WHERE query_key = :queryKey LIMIT 1")
    abstract suspend fun page(queryKey: String): CachedLibraryPage?

    @Query("SELECT * FROM library_item_cache WHERE listing_id IN (:ids)")
    abstract suspend fun items(ids: List<String>): List<CachedLibraryItem>

    /**
     * Callers rely on rows returned in media_position order.
     */
    @Query("SELECT * FROM library_media_cache WHERE listing_id = :listingId ORDER BY media_position ASC")
    abstract suspend fun media(listingId: String): List<CachedLibraryMedia>

    @Upsert
    protected abstract suspend fun upsertPage(page: CachedLibraryPage)

    @Upsert
    protected abstract suspend fun upsertItems(items: List<CachedLibraryItem>)

    @Upsert
    protected abstract suspend fun upsertMedia(items: List<CachedLibraryMedia>)

    @Query("DELETE FROM library_item_cache WHERE fetched_at < :minimumTimestamp")
    protected abstract suspend fun deleteOldItems(minimumTimestamp: Long)

    @Query("DELETE FROM library_page_cache WHERE fetched_at < :minimumTimestamp")
    protected abstract suspend fun deleteOldPages(minimumTimestamp: Long)

    @Query("DELETE FROM library_media_cache WHERE fetched_at < :minimumTimestamp")
    protected abstract suspend fun deleteOldMedia(minimumTimestamp: Long)

    /**
     * One transaction, so the page, its items and media, and the pruning commit together or not at
     * all.
     */
    @Transaction
    open suspend fun replacePage(
        page: CachedLibraryPage,
        items: List<CachedLibraryItem>,
        media: List<CachedLibraryMedia>,
    ) {
        if (items.isNotEmpty()) {
            upsertItems(items)
        }
        if (media.isNotEmpty()) {
            upsertMedia(media)
        }
        upsertPage(page)
        // Drop cached entries older than the maximum cache age.
        val minimumTimestamp = System.currentTimeMillis() - MAX_LIBRARY_CACHE_AGE_MS
        // Each table is pruned by its own fetched_at, so an item can outlive the page that
        // referenced it.
        deleteOldItems(minimumTimestamp)
        deleteOldPages(minimumTimestamp)
        deleteOldMedia(minimumTimestamp)
    }

    private companion object {
        /**
         * 14 days in ms: 14 × 24 × 60 × 60 × 1,000 = 1,209,600,000.
         */
        const val MAX_LIBRARY_CACHE_AGE_MS = 14L * 24L * 60L * 60L * 1_000L
    }
}
