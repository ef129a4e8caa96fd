/*
 * Keeps each account's like and save state per listing in a local cache and reconciles it with a
 * remote service. Optimistic calls store a pending value and bump a version counter. Flush calls
 * send that pending value, then clear it only when the version they captured is unchanged.
 * Refresh, optimistic and flush methods each hold one Mutex for their whole read-modify-write, and
 * flushPending replays every listing the cache reports as pending.
 */
package com.sysano.loader.data.library

import com.sysano.loader.data.cache.CachedListingInteraction
import com.sysano.loader.data.cache.InteractionCacheDao
import com.sysano.loader.data.network.SaveResponse
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class InteractionRepository(
    private val cache: InteractionCacheDao,
    private val remote: InteractionRemote,
    private val accountId: () -> String?,
    private val now: () -> Long = { System.currentTimeMillis() },
) {
    // The Mutex is not reentrant, so flushPending calls flushLike and flushSave, which take it
    // each time, instead of holding it around its loop.
    private val lock = Mutex()

    // Reads without the lock and without SAFE_ID validation, and returns null when no account is
    // available.
    suspend fun cached(listingId: String): InteractionSnapshot? {
        val account = accountId() ?: return null
        return cache.interaction(account, listingId)?.snapshot()
    }

    // Replaces only liked and saved with server values, keeping pending fields and versions, so
    // unflushed changes stay queued.
    suspend fun refresh(listingId: String): InteractionSnapshot = lock.withLock {
        val account = requireAccount()
        val current = cache.interaction(account, listingId) ?: initial(account, listingId)
        val response = remote.state(listingId)
        // A mismatched response throws IllegalArgumentException before anything is written to the
        // cache.
        require(response.listingId == listingId) { "Interaction response does not match listing" }
        current.copy(
            liked = response.liked,
            saved = response.saved,
            updatedAt = now(),
        ).also { cache.upsert(it) }.snapshot()
    }

    // Every call increments likeVersion, e.g. 3 becomes 4, which invalidates any flush that
    // captured 3.
    suspend fun optimisticLike(listingId: String, value: Boolean): InteractionSnapshot = lock.withLock {
        val account = requireAccount()
        val current = cache.interaction(account, listingId) ?: initial(account, listingId)
        current.copy(
            likePending = value,
            likeVersion = current.likeVersion + 1L,
            updatedAt = now(),
        ).also { cache.upsert(it) }.snapshot()
    }

    suspend fun optimisticSave(listingId: String, value: Boolean): InteractionSnapshot = lock.withLock {
        val account = requireAccount()
        val current = cache.interaction(account, listingId) ?: initial(account, listingId)
        current.copy(
            savePending = value,
            saveVersion = current.saveVersion + 1L,
            updatedAt = now(),
        ).also { cache.upsert(it) }.snapshot()
    }

    suspend fun flushLike(listingId: String): InteractionSnapshot = lock.withLock {
        val account = requireAccount()
        val current = cache.interaction(account, listingId) ?: initial(account, listingId)
        // With nothing pending there is no remote call and no cache write, even when the row did
        // not exist yet.
        val pending = current.likePending ?: return@withLock current.snapshot()
        val version = current.likeVersion
        val accepted = remote.setLike(listingId, pending)
        // Re-reads after the remote call. E.g. with version 4 captured and latest at 5, latest is
        // stored unchanged and keeps its pending value.
        val latest = cache.interaction(account, listingId) ?: current
        // Only settle the pending like if no newer optimistic change was made in the meantime.
        val updated = if (latest.likeVersion == version) {
            latest.copy(liked = accepted, likePending = null, updatedAt = now())
        } else {
            latest
        }
        updated.also { cache.upsert(it) }.snapshot()
    }

    suspend fun flushSave(listingId: String): Pair<InteractionSnapshot, SaveResponse> = lock.withLock {
        val account = requireAccount()
        val current = cache.interaction(account, listingId) ?: initial(account, listingId)
        // Without a pending save it pairs the snapshot with a SaveResponse built from the cached
        // saved flag and 0.
        val pending = current.savePending ?: return@withLock current.snapshot() to SaveResponse(current.saved, 0)
        val version = current.saveVersion
        val response = remote.setSaved(listingId, pending)
        val latest = cache.interaction(account, listingId) ?: current
        // Only settle the pending save if no newer optimistic change was made in the meantime.
        val updated = if (latest.saveVersion == version) {
            latest.copy(saved = response.saved, savePending = null, updatedAt = now())
        } else {
            latest
        }
        updated.also { cache.upsert(it) }.snapshot() to response
    }

    suspend fun pendingIds(): List<String> {
        val account = accountId() ?: return emptyList()
        return cache.pending(account).map { it.listingId }
    }

    // Counts successful flushes, so one listing can add 2. A failed flush is swallowed and leaves
    // its pending value for a later call.
    suspend fun flushPending(): Int {
        var accepted = 0
        pendingIds().distinct().forEach { listingId ->
            val state = cached(listingId) ?: return@forEach
            if (state.likePending != null) runCatching { flushLike(listingId) }.onSuccess { accepted++ }
            if (state.savePending != null) runCatching { flushSave(listingId) }.onSuccess { accepted++ }
        }
        return accepted
    }

    // Throws IllegalStateException when the account is missing or does not match SAFE_ID.
    private fun requireAccount(): String =
        accountId()?.takeIf(SAFE_ID::matches) ?: error("Telegram authorization is required")

    // The key joins account and listing with a colon, giving one row per pair.
    private fun initial(account: String, listingId: String) =
        CachedListingInteraction(
            key = "$account:$listingId",
            accountId = account,
            listingId = listingId,
            liked = false,
            saved = false,
            likePending = null,
            savePending = null,
            likeVersion = 0L,
            saveVersion = 0L,
            updatedAt = now(),
        )

    private fun CachedListingInteraction.snapshot() =
        InteractionSnapshot(liked, saved, likePending, savePending)

    private companion object {
        // Accepts 3 to 64 characters: an alphanumeric first one, then letters, digits, underscores
        // or hyphens. "ab" fails.
        val SAFE_ID = Regex("^[A-Za-z0-9][A-Za-z0-9_-]{2,63}$")
    }
}
