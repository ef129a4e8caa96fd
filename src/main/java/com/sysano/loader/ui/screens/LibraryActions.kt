/*
 * Bundles the library screen's callbacks into one value, so a caller hands over every handler
 * together instead of passing them separately.
 */
package com.sysano.loader.ui.screens

import com.sysano.loader.data.library.LibraryCard
import com.sysano.loader.data.library.LibrarySection
import com.sysano.loader.data.library.LibrarySort

data class LibraryActions(
    val ensureLoaded: () -> Unit,
    val search: (String) -> Unit,
    val selectSection: (LibrarySection) -> Unit,
    val selectSort: (LibrarySort) -> Unit,
    val refresh: () -> Unit,
    val loadMore: () -> Unit,
    val open: (LibraryCard) -> Unit,
    val edit: (LibraryCard) -> Unit,
    val share: (LibraryCard) -> Unit,
    val like: (String) -> Unit,
    val save: (String) -> Unit,
)
