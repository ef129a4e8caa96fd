/*
 * Immutable library screen state that applyLibrarySaveReceipt rebuilds through copy, with listings
 * keyed by listing ID.
 */
package com.sysano.loader.ui

import com.sysano.loader.data.network.LibraryEntry
import com.sysano.loader.data.network.MarketListing

data class LibraryUiState(
    val loading: Boolean = false,
    val revision: Int = 0,
    val entries: List<LibraryEntry> = emptyList(),
    val listings: Map<String, MarketListing> = emptyMap(),
    val error: String? = null,
)
