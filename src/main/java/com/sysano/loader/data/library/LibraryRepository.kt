package com.sysano.loader.data.library

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

class LibraryRepository(
    private val remote: LibraryRemote,
    private val cache: LibraryCacheStore,
    private val now: () -> Long,
) {
    suspend fun loadLegacy(query: LibraryQuery, limit: Int, key: String): LibraryPage = coroutineScope {
        val library = async { remote.legacy() }
        // The profile is fetched alongside the library, and only for sections that read liked or
        // published ids.
        val owner = if (query.section in setOf(LibrarySection.ALL, LibrarySection.LIKED, LibrarySection.PUBLISHED)) async { remote.me() } else null
        val page = library.await()
        val me = owner?.await()?.profile
        val published = me?.publishedListingIds.orEmpty()
        val liked = me?.likedListingIds.orEmpty()
        val entryIds = page.entries.associateBy { it.listingId }
        // At most 48 ids are fetched, and `limit` applies after filtering, so a page can hold
        // fewer than `limit` cards while more would match.
        val source = when (query.section) {
            // Library order comes first, then liked, then published; `distinct` keeps the first
            // occurrence.
            LibrarySection.ALL -> (page.entries.map { it.listingId } + liked + published).distinct()
            LibrarySection.RECENT -> page.entries.filter { it.installedAt != null }.sortedByDescending { it.lastUsedAt ?: it.installedAt }.map { it.listingId }
            LibrarySection.LIKED -> liked.distinct()
            LibrarySection.PUBLISHED -> published.distinct()
            LibrarySection.SAVED, LibrarySection.UPDATES, LibrarySection.ATTENTION -> page.entries.map { it.listingId }
            LibrarySection.PRIVATE -> emptyList()
        }.take(48)
        // At most 4 listing requests run at the same time
        val semaphore = Semaphore(4)
        val cards = source.map { id -> async {
            semaphore.withPermit {
                // A failed listing request drops only that card, not the whole page.
                runCatching { remote.listing(id) }.getOrNull()?.listing?.let {
                    // Ids with no library entry get version 0 and count as "available" only when
                    // liked or published.
                    LibraryCard(id, it, entryIds[id]?.installedVersion ?: 0, it.publishedVersion, entryIds[id]?.let { e -> derivedAvailability(e, it, emptyList()) } ?: if (id in liked || id in published) "available" else "not_installed", entryIds[id]?.lastUsedAt, isLiked = id in liked, isPublished = id in published)
                }
            }
        } }.awaitAll().filterNotNull().filter { card ->
            val listing = card.listing ?: return@filter false
            (query.search.isBlank() || listing.title.contains(query.search, true) || listing.description.contains(query.search, true) || listing.tags.any { it.contains(query.search, true) }) &&
                (query.kind == null || listing.type == query.kind) &&
                when (query.section) {
                    // A missing published version counts as 0, so it never reads as an update.
                    LibrarySection.UPDATES -> (card.availableVersion ?: 0) > card.pinnedVersion
                    LibrarySection.ATTENTION -> card.availability != "available"
                    else -> true
                }
        }.sortedWith(
            when (query.sort) {
                LibrarySort.NAME -> compareBy<LibraryCard> { it.listing?.title.orEmpty().lowercase() }
                LibrarySort.UPDATED -> compareByDescending<LibraryCard> { it.availableVersion ?: 0 }
                LibrarySort.USED -> compareByDescending<LibraryCard> { it.lastUsedAt ?: 0 }
                LibrarySort.RECENT -> compareByDescending<LibraryCard> { it.lastUsedAt ?: 0 }
            }
        ).take(limit)
        // The total counts only the cards on this page.
        LibraryPage(cards, cards.size, revision = page.revision, fetchedAt = now()).also { writeCache(key, it) }
    }
}
