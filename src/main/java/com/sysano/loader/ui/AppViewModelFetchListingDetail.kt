package com.sysano.loader.ui

import com.sysano.loader.data.market.MarketDetail

/**
 * Signed-in users use the authenticated endpoint, everyone else the public one.
 */
internal suspend fun AppViewModel.fetchListingDetail(signedIn: Boolean, id: String): MarketDetail =
    if (signedIn) container.market.authenticatedDetail(id) else container.market.detail(id)
