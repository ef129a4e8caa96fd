package com.sysano.loader.ui

import com.sysano.loader.data.library.LibraryCard
import com.sysano.loader.data.library.LibraryQuery
import java.util.concurrent.CancellationException

private suspend fun AppViewModel.refreshLibraryCatalog(
    generation: Long,
    query: LibraryQuery,
    cursor: String?,
    append: Boolean,
) {
    val result = runCatching { container.library.page(query, cursor) }
        .onFailure { if (it is CancellationException) throw it }
    // A newer request or a changed query makes this response stale, so it is dropped.
    if (generation != libraryRequestGeneration) return
    if (mutableLibraryCatalog.value.query.normalized() != query) return
    result.onSuccess { page ->
        val current = mutableLibraryCatalog.value
        mutableLibraryCatalog.value = current.copy(
            isLoading = false,
            isRefreshing = false,
            hasLoaded = true,
            items = if (append) {
                (current.items + page.items).distinctBy(LibraryCard::id)
            } else {
                page.items
            },
            total = page.total,
            nextCursor = page.nextCursor,
            revision = page.revision,
            v2Available = page.v2Available,
            usingCache = page.fromCache,
            cachedAt = page.cachedAt,
            error = null,
        )
    }
    // Existing items and cursor are kept, so the list stays visible with the error.
    result.onFailure { error ->
        mutableLibraryCatalog.value = mutableLibraryCatalog.value.copy(
            isLoading = false,
            isRefreshing = false,
            hasLoaded = true,
            error = userMessage(error),
        )
    }
}
