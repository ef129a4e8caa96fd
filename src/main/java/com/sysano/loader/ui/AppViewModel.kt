package com.sysano.loader.ui

import com.sysano.loader.data.library.LibraryCard
import com.sysano.loader.data.network.ListingStats
import com.sysano.loader.data.network.MarketListing

/**
 * Returns the same instance when the flag already matches, so repeated toggles never shift the
 * like count twice.
 */
internal fun LibraryCard.withLike(value: Boolean): LibraryCard {
    if (liked == value) return this
    val nextListing = listing?.let {
        // Count stays at zero or above even if it was already zero when unliking.
        it.copy(stats = it.stats.copy(likes = (it.stats.likes + if (value) 1 else -1).coerceAtLeast(0)))
    }
    return copy(listing = nextListing, liked = value)
}

internal fun LibraryCard.withSaved(value: Boolean): LibraryCard {
    if (saved == value) return this
    val nextListing = listing?.let {
        it.copy(stats = it.stats.copy(saves = (it.stats.saves + if (value) 1 else -1).coerceAtLeast(0)))
    }
    return copy(listing = nextListing, saved = value)
}

internal fun List<LibraryCard>.replaceCard(id: String, replacement: LibraryCard): List<LibraryCard> =
    map { if (it.id == id) replacement else it }
