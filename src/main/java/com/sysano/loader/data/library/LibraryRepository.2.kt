package com.sysano.loader.data.library

import com.sysano.loader.data.cache.CachedLibraryItem
import com.sysano.loader.data.cache.CachedLibraryMedia
import com.sysano.loader.data.cache.CachedLibraryPage
import com.sysano.loader.data.cache.LibraryCacheDao
import com.sysano.loader.data.network.ApiException
import com.sysano.loader.data.network.SaveResponse
import java.util.concurrent.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class LibraryRepository(
    private val remote: LibraryRemote,
    private val cache: LibraryCacheDao,
    private val json: Json,
    private val accountId: () -> String? = { null },
    private val now: () -> Long = System::currentTimeMillis,
) {
    suspend fun page(query: LibraryQuery, cursor: String? = null, limit: Int = DEFAULT_PAGE_SIZE): LibraryPage {
        val normalized = query.normalized()
        val key = accountCacheKey(normalized.cacheKey(cursor))
        return runCatching { loadV2(normalized, cursor, limit, key) }.getOrElse { throwable ->
            if (throwable is CancellationException) throw throwable
            // Only "route or capability missing" errors try the legacy feed. Other V2 failures,
            // including a rejected response, go straight to the cache.
            if (isV2Unavailable(throwable)) {
                runCatching { loadLegacy(normalized, limit, key) }.getOrElse { legacyError ->
                    if (legacyError is CancellationException) throw legacyError
                    cachedOrThrow(key, legacyError)
                }
            } else {
                cachedOrThrow(key, throwable)
            }
        }
    }

    suspend fun setLike(listingId: String, value: Boolean) = remote.setLike(listingId, value)

    suspend fun setSaved(listingId: String, value: Boolean): SaveResponse = remote.setSaved(listingId, value)

    // The account part is always free of '|' because SAFE_ACCOUNT_ID excludes it, so
    // substringBefore('|') recovers it later. For example, "user_42" and "q" give "user_42|q". A
    // null or non-matching id gives "anonymous|q".
    internal fun accountCacheKey(queryKey: String): String {
        val accountPart = accountId()
            ?.takeIf { it.matches(SAFE_ACCOUNT_ID) }
            ?: "anonymous"
        return "$accountPart|$queryKey"
    }

    private suspend fun loadV2(
        query: LibraryQuery,
        cursor: String?,
        limit: Int,
        key: String,
    ): LibraryPage {
        val response = remote.v2(query, cursor, limit)
        // This exception is not an ApiException, so it never triggers the legacy path.
        if (response.schemaVersion != 2 || response.total < 0) {
            throw IllegalArgumentException("Invalid Library V2 response")
        }
        val cards = response.items.map { it.toCard(query.section) }
        val page = LibraryPage(
            items = hydrateMissing(cards),
            total = response.total,
            nextCursor = response.nextCursor,
            revision = response.revision,
            counts = response.counts,
            v2Available = true,
            fromCache = false,
            cachedAt = now(),
        )
        // The cache is written only after every listing fetch succeeds. Any single failure aborts
        // the whole page.
        writeCache(key, page)
        return page
    }

    private suspend fun loadLegacy(query: LibraryQuery, limit: Int, key: String): LibraryPage = coroutineScope {
        // Legacy ignores the cursor and always loads from the start. For example, a limit of 100
        // becomes 48, and 0 becomes 1.
        val wanted = limit.coerceIn(1, MAX_LEGACY_HYDRATION)
        val feed = if (query.section == LibrarySection.ROYALTY) {
            remote.firstFeedPage(query, wanted, query.sort)
        } else {
            remote.feed(query, 0, wanted)
        }
        val summaries = feed.items.take(wanted)
        // At most HYDRATION_CONCURRENCY listing or mapPage requests run at once.
        val semaphore = Semaphore(HYDRATION_CONCURRENCY)
        val skinCards = feed.skins.values.map { item ->
            LibraryCard(
                id = item.skin.id,
                kind = LibraryCardKind.InventorySkin,
                section = query.section,
                updatedAt = now(),
                skinId = item.skin.id,
                owned = true,
                skin = item,
            )
        }
        val bundleCards = summaries.map { summary ->
            async {
                semaphore.withPermit {
                    val listing = remote.listing(summary.id)
                    if (query.section == LibrarySection.ROYALTY) {
                        val mapped = remote.mapPage(summary.id)
                        // Skin ids that are absent from the mapped page are dropped. The
                        // "listing:skin" id keeps cards distinct when one skin appears in several
                        // listings.
                        listing.skinIds.mapNotNull(mapped::get).map { mapped ->
                            LibraryCard(
                                id = "${summary.id}:${mapped.skin.id}",
                                kind = LibraryCardKind.MyReference,
                                section = LibrarySection.ROYALTY,
                                updatedAt = now(),
                                skinId = mapped.skin.id,
                                listingId = summary.id,
                                title = listing.firstLabel.takeIf(String::isNotBlank) ?: "Набор шин",
                                owned = true,
                                skin = mapped,
                            )
                        }
                    } else {
                        listOf(
                            LibraryCard(
                                id = summary.id,
                                kind = LibraryCardKind.Bundle,
                                section = query.section,
                                updatedAt = listing.publishedAt ?: now(),
                                listingId = summary.id,
                                listing = listing,
                            ),
                        )
                    }
                }
            }
        }.awaitAll().flatten()
        // Inventory skin cards always come before listing cards.
        val cards = skinCards + bundleCards
        LibraryPage(
            items = cards,
            total = if (query.section == LibrarySection.ROYALTY) cards.size else feed.total,
            revision = 0,
            v2Available = false,
            fromCache = false,
            cachedAt = now(),
        ).also { writeCache(key, it) }
    }

    private suspend fun hydrateMissing(cards: List<LibraryCard>): List<LibraryCard> = coroutineScope {
        val semaphore = Semaphore(HYDRATION_CONCURRENCY)
        cards.map { card ->
            async {
                semaphore.withPermit {
                    // Only cards that have a listingId but no listing cost a request.
                    if (card.listing != null || card.listingId == null) card else {
                        card.copy(listing = remote.listing(card.listingId))
                    }
                }
            }
        }.awaitAll()
    }

    private suspend fun writeCache(key: String, page: LibraryPage) {
        val scopedItemIds = page.items.map { card -> scopedCacheItemId(key, card.id) }
        cache.replacePage(
            page = CachedLibraryPage(
                queryKey = key,
                itemIds = json.encodeToString(scopedItemIds),
                total = page.total,
                nextCursor = page.nextCursor,
                revision = page.revision,
                v2Available = page.v2Available,
                cachedAt = page.cachedAt,
            ),
            items = page.items.zip(scopedItemIds).map { (item, scopedItemId) ->
                CachedLibraryItem(
                    id = scopedItemId,
                    kind = item.listingId,
                    payload = json.encodeToString(item),
                    updatedAt = page.cachedAt,
                )
            },
            media = page.items.flatMap { it.listing?.let { listing -> listOfNotNull(listing.media.cover) + listing.media.gallery }.orEmpty() }
                .distinctBy { it.url }
                .map { media ->
                    val owner = page.items.firstOrNull {
                        it.listing?.media?.cover?.url == media.url ||
                            it.listing?.media?.gallery?.any { image -> image.url == media.url } == true
                    }
                    CachedLibraryMedia(
                        url = media.url,
                        owner = owner?.listingId.orEmpty(),
                        sha256 = media.sha256,
                        width = media.width,
                        height = media.height,
                        cachedAt = page.cachedAt,
                    )
                },
        )
    }

    // Item ids are scoped by account, not by query. For example, "user_42|q" and "abc" give
    // "user_42|abc", so the same card cached from different queries shares one row.
    private fun scopedCacheItemId(pageKey: String, itemId: String): String = "${pageKey.substringBefore('|')}|$itemId"

    private suspend fun cachedOrThrow(key: String, error: Throwable): LibraryPage {
        val page = cache.page(key) ?: throw error
        // An undecodable id list counts as empty, which serves the cached page with no items.
        val itemIds = runCatching { json.decodeFromString<List<String>>(page.itemIds) }.getOrDefault(emptyList())
        val scopedLegacyPageKey = "${key.substringBefore('|')}|"
        // Items cached under another account scope are never served.
        if (itemIds.any { !it.startsWith(scopedLegacyPageKey) }) throw error
        // Ids with no stored row, or with an undecodable payload, are dropped, so a partly lost
        // page is still served.
        val itemsById = if (itemIds.isEmpty()) emptyMap() else cache.items(itemIds).associateBy(CachedLibraryItem::id)
        val items = itemIds.mapNotNull { id ->
            itemsById[id]?.payload?.let { runCatching { json.decodeFromString<LibraryCard>(it) }.getOrNull() }
        }
        // If every item was lost, the original error is rethrown instead of serving an empty page.
        if (items.isEmpty() && itemIds.isNotEmpty()) throw error
        return LibraryPage(
            items = items,
            total = page.total,
            nextCursor = page.nextCursor,
            revision = page.revision,
            v2Available = page.v2Available,
            fromCache = true,
            cachedAt = page.cachedAt,
        )
    }

    private fun isV2Unavailable(error: Throwable): Boolean =
        error is ApiException &&
            (error.status in setOf(404, 405, 501) ||
                error.code in setOf("ROUTE_NOT_FOUND", "CAPABILITY_UNAVAILABLE", "NOT_IMPLEMENTED"))

    private companion object {
        const val DEFAULT_PAGE_SIZE = 24
        const val HYDRATION_CONCURRENCY = 4
        const val MAX_LEGACY_HYDRATION = 48
        // 3 to 64 characters, starting with a letter or digit.
        val SAFE_ACCOUNT_ID = Regex("""^[A-Za-z0-9][A-Za-z0-9_-]{2,63}$""")
    }
}
