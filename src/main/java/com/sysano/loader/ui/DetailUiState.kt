/*
 * State of the listing detail screen, filled in by the view model's open, composition, interaction
 * and apply steps.
 */
package com.sysano.loader.ui

import com.sysano.loader.data.market.MarketApplyPhase
import com.sysano.loader.data.network.ListingComposition
import com.sysano.loader.data.network.MarketListing

/**
 * requestedListingId decides which answers still apply; listing may be a preview until the full
 * detail arrives, and canRetry is set only for failures that can be retried.
 */
data class DetailUiState(
    val loading: Boolean = false,
    val requestedListingId: String? = null,
    val listing: MarketListing? = null,
    val offline: Boolean = false,
    val composition: ListingComposition? = null,
    val compositionLoading: Boolean = false,
    val compositionError: String? = null,
    val liked: Boolean = false,
    val saved: Boolean = false,
    val interactionLoading: Boolean = false,
    val applyLoading: Boolean = false,
    val applyPhase: MarketApplyPhase? = null,
    val applied: Boolean = false,
    val signedIn: Boolean = false,
    val message: String? = null,
    val error: String? = null,
    val canRetry: Boolean = false
)
