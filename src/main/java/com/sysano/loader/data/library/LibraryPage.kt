/*
 * Carries one page of library cards with its paging cursor, revision, section counts, and whether
 * and when it came from cache.
 */
package com.sysano.loader.data.library

import com.sysano.loader.data.network.LibrarySectionCountsV1

data class LibraryPage(
    val items: List<LibraryCard>,
    val total: Int,
    val nextCursor: String?,
    val revision: Int,
    val counts: LibrarySectionCountsV1 = LibrarySectionCountsV1(),
    val v2Available: Boolean,
    val fromCache: Boolean,
    val cachedAt: Long,
)
