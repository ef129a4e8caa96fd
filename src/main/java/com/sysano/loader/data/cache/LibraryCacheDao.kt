package com.sysano.loader.data.cache

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Upsert

@Dao
abstract class LibraryCacheDao {
    @Query("SELECT * FROM library_pages WHERE queryKey = :queryKey LIMIT 1")
    abstract suspend fun page(queryKey: String): CachedLibraryPage?

    @Query("SELECT * FROM library_items WHERE id IN (:ids)")
    abstract suspend fun items(ids: List<String>): List<CachedLibraryItem>

    /**
     * Callers rely on rows returned in the order they were written: cover first, then the gallery.
     */
    @Query("SELECT * FROM library_media WHERE listingId = :listingId ORDER BY rowid")
    abstract suspend fun media(listingId: String): List<CachedLibraryMedia>

    @Upsert
    protected abstract suspend fun upsertPage(page: CachedLibraryPage)

    @Upsert
    protected abstract suspend fun upsertItems(items: List<CachedLibraryItem>)

    @Upsert
    protected abstract suspend fun upsertMedia(items: List<CachedLibraryMedia>)

    @Query("DELETE FROM library_items WHERE cachedAt < :minimumTimestamp")
    protected abstract suspend fun deleteOldItems(minimumTimestamp: Long)

    @Query("DELETE FROM library_pages WHERE cachedAt < :minimumTimestamp")
    protected abstract suspend fun deleteOldPages(minimumTimestamp: Long)

    @Query("DELETE FROM library_media WHERE cachedAt < :minimumTimestamp")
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
        // Each table is pruned by its own cachedAt, so an item can outlive the page that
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
