/*
 * Loads one page of library cards for a query, trying the V2 endpoint first and falling back to
 * building the page from the legacy library and profile endpoints when V2 reports itself
 * unavailable. If both fail, it serves the last cached page stored under the same key. Each
 * successful load is written to the cache under a key that starts with an account part, so a
 * cached page is only read back within the same account scope. V2 items become cards through
 * toCard, which resolves ids and flags from the item, its source object and its snapshot;
 * asListing rebuilds a listing from a snapshot that has no embedded listing. Like and save toggles
 * go straight to the remote.
 */
package com.sysano.loader.data.library

import com.sysano.loader.data.cache.CachedLibraryItem
import com.sysano.loader.data.cache.CachedLibraryMedia
import com.sysano.loader.data.cache.CachedLibraryPage
import com.sysano.loader.data.cache.LibraryCacheDao
import com.sysano.loader.data.network.ApiException
import com.sysano.loader.data.network.LibraryItemV2
import com.sysano.loader.data.network.ListingAuthor
import com.sysano.loader.data.network.MarketListing
import com.sysano.loader.data.network.SaveResponse
import com.sysano.loader.data.network.SavedListingSnapshotV1
import java.util.concurrent.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * accountId defaults to null, which puts every page in the "anonymous" cache scope; now stamps
 * cachedAt on fresh pages.
 */
class LibraryRepository(
    internal val remote: LibraryRemote,
    private val cache: LibraryCacheDao,
    private val json: Json,
    private val accountId: () -> String? = { null },
    private val now: () -> Long = System::currentTimeMillis,
) {
    suspend fun page(query: LibraryQuery, cursor: String? = null, limit: Int = DEFAULT_PAGE_SIZE): LibraryPage {
        val normalized = query.normalized()
        val key = accountCacheKey(normalized.cacheKey(cursor))
        // runCatching also catches coroutine cancellation, so cancellation is rethrown at once
        // instead of being treated as a load failure and answered from the cache.
        return runCatching { loadV2(normalized, cursor, limit, key) }.getOrElse { throwable ->
            if (throwable is CancellationException) throw throwable
            // Only errors that mean V2 is unsupported try the legacy path. Any other V2 failure
            // goes straight to the cache, and that includes a failing cache write inside loadV2.
            if (isV2Unavailable(throwable)) {
                runCatching { loadLegacy(normalized, limit, key) }.getOrElse { legacyError ->
                    if (legacyError is CancellationException) throw legacyError
                    // When the legacy path also fails and nothing is cached, the legacy error is
                    // thrown, not the V2 one.
                    cachedOrThrow(key, legacyError)
                }
            } else {
                cachedOrThrow(key, throwable)
            }
        }
    }

    suspend fun setLike(listingId: String, value: Boolean) = remote.setLike(listingId, value)

    suspend fun setSaved(listingId: String, value: Boolean): SaveResponse = remote.setSaved(listingId, value)

    // The account id is used only if it matches SAFE_ACCOUNT_ID. For example, "u7" (too short)
    // gives "anonymous|<queryKey>", while "user_42" gives "user_42|<queryKey>".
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
        // A response with any schema version other than 2, or a negative total, is rejected. It
        // then follows the non-V2-unavailable path in page.
        if (response.schemaVersion != 2 || response.total < 0) {
            throw IllegalArgumentException("Invalid Library V2 response")
        }
        // Passing the section lets toCard mark each card with the flag of the queried section.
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
        // The cache is written before returning, so a failed write fails this load as well.
        writeCache(key, page)
        return page
    }

    // Both requests run inside one coroutineScope, so if either fails, the other is cancelled and
    // the error propagates to page.
    private suspend fun loadLegacy(query: LibraryQuery, limit: Int, key: String): LibraryPage = coroutineScope {
        val library = async { remote.legacy() }
        // The profile is fetched alongside the library: every card reads its liked and published
        // ids.
        val owner = async { remote.me() }
        val page = library.await()
        val me = owner.await().profile
        val published = me.publishedListingIds
        val liked = me.likedListingIds
        val entriesById = page.entries.associateBy { it.listingId }
        // Each section picks the ids to hydrate. ALL keeps the library ids first, then the liked
        // and published ids, with duplicates dropped at their first position. PRIVATE yields no
        // cards in legacy mode. The list is capped at 48 before hydration, so a limit above 48
        // still returns at most 48 cards.
        val source = when (query.section) {
            LibrarySection.ALL -> (page.entries.map { it.listingId } + liked + published).distinct()
            LibrarySection.RECENT -> page.entries.filter { it.installedAt != null }.sortedWith(InstalledAtDescending()).map { it.listingId }
            LibrarySection.LIKED -> liked.distinct()
            LibrarySection.PUBLISHED -> published.distinct()
            LibrarySection.SAVED, LibrarySection.UPDATES, LibrarySection.ATTENTION -> page.entries.map { it.listingId }
            LibrarySection.PRIVATE -> emptyList()
        }.take(MAX_LEGACY_HYDRATION)
        // At most 4 listing requests run at the same time
        val semaphore = Semaphore(HYDRATION_CONCURRENCY)
        // Cards without a listing are dropped. The search matches title, description or any tag,
        // ignoring case, and a blank search matches everything.
        val cards = source.map { id ->
            async { LegacyCardLoader(semaphore, this@LibraryRepository, id, entriesById, liked, published)() }
        }.awaitAll().filterNotNull().filter { card ->
            val listing = card.listing ?: return@filter false
            (query.search.isBlank() || listing.title.contains(query.search, true) || listing.description.contains(query.search, true) || listing.tags.any { it.contains(query.search, true) }) &&
                (query.kind == null || listing.type == query.kind) &&
                when (query.section) {
                    // A missing availableVersion counts as 0. For example, available 3 with pinned
                    // 2 is kept, but null with pinned 0 is dropped.
                    LibrarySection.UPDATES -> (card.availableVersion ?: 0) > card.pinnedVersion
                    LibrarySection.ATTENTION -> card.availability != "available"
                    else -> true
                }
        }.sortedWith(
            when (query.sort) {
                LibrarySort.NAME -> TitleAscending()
                LibrarySort.UPDATED -> UpdatedAtDescending()
                LibrarySort.USED -> LastAppliedAtDescending()
                LibrarySort.RECENT -> ActivityDescending()
            }
        ).take(limit)
        // The total is the count after take(limit), so it never exceeds limit. The cursor is
        // ignored here and nextCursor is always null, so legacy mode returns a single page.
        LibraryPage(
            items = cards,
            total = cards.size,
            nextCursor = null,
            revision = page.revision,
            v2Available = false,
            fromCache = false,
            cachedAt = now(),
        ).also { writeCache(key, it) }
    }

    // Cards that have a listingId but no listing are fetched, at most four at a time; a failed
    // fetch leaves that card without its listing.
    private suspend fun hydrateMissing(cards: List<LibraryCard>): List<LibraryCard> = HydrateMissing(cards, this)()

    // Item ids are prefixed with the account part of the page key. For example, key "anonymous|q"
    // with card "c1" stores row "anonymous|c1", so the same card cached under two accounts gets
    // separate rows.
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
                    listingId = item.listingId,
                    payload = json.encodeToString(item),
                    cachedAt = page.cachedAt,
                )
            },
            media = page.items.flatMap { it.listing?.let { listing -> listOfNotNull(listing.media.cover) + listing.media.gallery }.orEmpty() }
                .distinctBy { it.url }
                .map { media ->
                    val owner = page.items.firstOrNull {
                        // Media is deduplicated by url and credited to the first card whose cover
                        // or gallery contains that url.
                        it.listing?.media?.cover?.url == media.url ||
                            it.listing?.media?.gallery?.any { image -> image.url == media.url } == true
                    }
                    CachedLibraryMedia(
                        url = media.url,
                        listingId = owner?.listingId.orEmpty(),
                        sha256 = media.sha256,
                        width = media.width,
                        height = media.height,
                        cachedAt = page.cachedAt,
                    )
                },
        )
    }

    // Only the text before the first '|' is kept. SAFE_ACCOUNT_ID admits no '|', so this prefix is
    // exactly the account part.
    private fun scopedCacheItemId(pageKey: String, itemId: String): String = "${pageKey.substringBefore('|')}|$itemId"

    private suspend fun cachedOrThrow(key: String, error: Throwable): LibraryPage {
        // With no cached page, the caller's error is rethrown unchanged.
        val page = cache.page(key) ?: throw error
        // An undecodable id list is treated as empty, so the page is served with no items.
        val itemIds = runCatching { json.decodeFromString<List<String>>(page.itemIds) }.getOrDefault(emptyList())
        val accountScopePrefix = "${key.substringBefore('|')}|"
        // Items cached under another account scope are never served.
        if (itemIds.any { !it.startsWith(accountScopePrefix) }) throw error
        // The DAO is not queried when there are no ids.
        val itemsById = if (itemIds.isEmpty()) emptyMap() else cache.items(itemIds).associateBy(CachedLibraryItem::id)
        // Rows that are missing or whose payload fails to decode are skipped, and the stored id
        // order is kept.
        val items = itemIds.mapNotNull { id ->
            itemsById[id]?.payload?.let { runCatching { json.decodeFromString<LibraryCard>(it) }.getOrNull() }
        }
        // If every listed item is lost, the original error is thrown rather than an empty page. A
        // page that was cached with zero items is still served.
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

    // Either an HTTP status or a server error code qualifies. An ApiException with status 404
    // counts even when its code is something else.
    private fun isV2Unavailable(error: Throwable): Boolean =
        error is ApiException &&
            (error.status in setOf(404, 405, 501) ||
                error.code in setOf("ROUTE_NOT_FOUND", "CAPABILITY_UNAVAILABLE", "NOT_IMPLEMENTED"))

    private companion object {
        const val DEFAULT_PAGE_SIZE = 24
        const val HYDRATION_CONCURRENCY = 4
        const val MAX_LEGACY_HYDRATION = 48
        // The id must be 3 to 64 characters long, start with a letter or digit, and use only
        // letters, digits, '_' and '-'.
        val SAFE_ACCOUNT_ID = Regex("""^[A-Za-z0-9][A-Za-z0-9_-]{2,63}$""")
    }
}

/**
 * The listingId is resolved in this order: the item field, then source.listingId, then the
 * snapshot's embedded listing id, then the snapshot's listingId. A blank id is synthesized from
 * the kind, the package id and the pinned version; for example, no listingId, privatePackageId
 * "p9" and pinnedVersion 2 give "private:p9:2". A pinnedVersion of zero or less falls back to the
 * snapshot listing's version, then to 0.
 */
private fun LibraryItemV2.toCard(section: LibrarySection): LibraryCard {
    val source = source as? JsonObject
    val sourceListingId = (source?.get("listingId") as? JsonPrimitive)?.contentOrNull
    val sourcePrivatePackageId = (source?.get("privatePackageId") as? JsonPrimitive)?.contentOrNull
    val sourceSnapshot = snapshot
    val listingId = this.listingId ?: sourceListingId ?: sourceSnapshot?.let { sourceSnapshot.listing?.id } ?: sourceSnapshot?.listingId
    val privatePackageId = sourcePrivatePackageId ?: sourceSnapshot?.privatePackageId
    val packageId = listingId ?: privatePackageId
    val snapshotListing = snapshot?.asListing(fallbackId = packageId, fallbackVersion = pinnedVersion)
    val kind = if (listingId == null && privatePackageId != null) "private" else "listing"
    val id = id.ifBlank { "$kind:${packageId.orEmpty()}:$pinnedVersion" }
    val normalizedSections = sections.toSet()
    // Each flag is ORed with section membership and with the queried section, so every item
    // returned for a LIKED query is marked liked.
    return LibraryCard(
        id = id,
        listingId = listingId,
        listing = snapshotListing,
        pinnedVersion = pinnedVersion.takeIf { it > 0 } ?: snapshotListing?.version ?: 0,
        availableVersion = availableVersion,
        availability = availability,
        savedAt = savedAt,
        lastAppliedAt = lastAppliedAt,
        applicationCount = applicationCount.coerceAtLeast(0),
        note = note,
        pinned = pinned,
        saved = saved || "saved" in normalizedSections || section == LibrarySection.SAVED,
        liked = liked || "liked" in normalizedSections || section == LibrarySection.LIKED,
        published = published || "published" in normalizedSections || section == LibrarySection.PUBLISHED,
        privateItem = privateItem || privatePackageId != null || "private" in normalizedSections || section == LibrarySection.PRIVATE,
    )
}

/**
 * An embedded listing is returned as is. Otherwise a listing is built only when an id exists, from
 * the snapshot or the fallback, and the title is not blank. A version of zero or less uses the
 * fallback, raised to at least 1; for example, version 0 with fallback 0 gives 1. A missing author
 * is replaced by a fixed placeholder author.
 */
private fun SavedListingSnapshotV1.asListing(
    fallbackId: String?,
    fallbackVersion: Int,
): MarketListing? {
    listing?.let { return it }
    val id = listingId ?: fallbackId ?: return null
    if (title.isBlank()) return null
    return MarketListing(
        schemaVersion = schemaVersion,
        id = id,
        version = version.takeIf { it > 0 } ?: fallbackVersion.coerceAtLeast(1),
        type = type,
        title = title,
        description = description,
        author = author ?: ListingAuthor(id = "unknown", displayName = "SysaNo"),
        tags = tags,
        listingClass = listingClass,
        media = media,
        analysis = analysis,
        compatibility = compatibility,
        stats = stats,
        publishedAt = publishedAt,
        updatedAt = updatedAt,
    )
}
