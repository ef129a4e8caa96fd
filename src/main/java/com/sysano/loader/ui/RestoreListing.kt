package com.sysano.loader.ui

import kotlinx.coroutines.CoroutineScope

private suspend fun restoreListing(restoring: Boolean, viewModel: AppViewModel, listingId: String) {
    // Returns without opening anything when restoring is false.
    if (!restoring) return
    viewModel.openListingId(listingId)
}

/** The detail route's restore effect: opens [listingId] only when [restoring] says so. */
internal fun detailRestoreBlock(
    restoring: Boolean,
    viewModel: AppViewModel,
    listingId: String,
): suspend CoroutineScope.() -> Unit = { restoreListing(restoring, viewModel, listingId) }
