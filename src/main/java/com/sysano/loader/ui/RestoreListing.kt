package com.sysano.loader.ui

private suspend fun restoreListing(restoring: Boolean, viewModel: AppViewModel, listingId: String) {
    // Returns without opening anything when restoring is false.
    if (!restoring) return
    viewModel.openListingId(listingId)
}
