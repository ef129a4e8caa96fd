package com.sysano.loader.ui

import com.sysano.loader.data.network.LibraryEntry
import com.sysano.loader.data.network.MarketListing

/**
 * Applies a confirmed save/unsave receipt to the current state. Save puts the entry first,
 * and unsave removes the entry plus its cached listing.
 */
internal fun applyLibrarySaveReceipt(
    state: LibraryUiState,
    listing: MarketListing,
    saved: Boolean,
    revision: Int,
    savedAt: String,
): LibraryUiState {
    // A receipt older than the state's revision changes nothing.
    if (revision < state.revision) return state
    // Removing the target first means re-saving moves the entry to the front instead of
    // duplicating it.
    val withoutTarget = state.entries.filterNot { it.listingId == listing.id }
    val entries = if (saved) {
        listOf(LibraryEntry(listing.id, listing.version, savedAt, "saved")) + withoutTarget
    } else {
        withoutTarget
    }
    val listings = if (saved) {
        state.listings + (listing.id to listing)
    } else {
        state.listings - listing.id
    }
    return state.copy(
        loading = false,
        revision = revision,
        entries = entries,
        listings = listings,
        error = null,
    )
}

/**
 * Retains only listings that belong to the given entries. Reused listings keep their object
 * identity; catalog and selected listings replace only the exact listing ID they describe.
 */
internal fun seedLibraryListings(
    entries: List<LibraryEntry>,
    existing: Map<String, MarketListing>,
    catalog: List<MarketListing>,
    selected: MarketListing?,
): Map<String, MarketListing> {
    val ids = entries.asSequence().map(LibraryEntry::listingId).toHashSet()
    val result = mutableMapOf<String, MarketListing>()
    // Later writes win: selected overrides catalog, catalog overrides existing. Listings without a
    // matching entry are dropped.
    existing.values.forEach { listing -> if (listing.id in ids) result[listing.id] = listing }
    catalog.forEach { listing -> if (listing.id in ids) result[listing.id] = listing }
    if (selected != null && selected.id in ids) result[selected.id] = selected
    return result
}
