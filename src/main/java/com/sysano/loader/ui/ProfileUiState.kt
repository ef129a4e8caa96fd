/*
 * Holds one immutable snapshot of profile state: sign-in status, the account response, published
 * listings, and loading, saving and error flags, defaulting to signed out with nothing loaded.
 */
package com.sysano.loader.ui

import com.sysano.loader.data.network.MarketListing
import com.sysano.loader.data.network.MeResponse

data class ProfileUiState(
    val loading: Boolean = false,
    val signedIn: Boolean = false,
    val me: MeResponse? = null,
    val publishedListings: List<MarketListing> = emptyList(),
    val saving: Boolean = false,
    val error: String? = null,
)
