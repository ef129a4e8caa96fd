/*
 * Describes the catalog screen as one immutable value, so updates produce copies rather than
 * changing fields in place.
 */
package com.sysano.loader.ui

import com.sysano.loader.data.library.LibraryCard
import com.sysano.loader.data.library.LibraryQuery

/**
 * With every default applied it is an empty, unloaded state with no error, where only v2Available
 * starts true.
 */
data class LibraryCatalogUiState(
    val loading: Boolean = false,
    val loadingMore: Boolean = false,
    val loaded: Boolean = false,
    val query: LibraryQuery = LibraryQuery(),
    val items: List<LibraryCard> = emptyList(),
    val total: Int = 0,
    val nextCursor: String? = null,
    val revision: Int = 0,
    val v2Available: Boolean = true,
    val fromCache: Boolean = false,
    val cachedAt: Long = 0L,
    val pendingMutations: Set<String> = emptySet(),
    val error: String? = null,
)
