/*
 * Immutable screen state for profile search: query text, loading flag, result summaries, one
 * selected profile with its listings, and an optional error.
 */
package com.sysano.loader.ui

import com.sysano.loader.data.network.MarketListing
import com.sysano.loader.data.network.ProfileSearchSummary
import com.sysano.loader.data.network.UserProfile

/**
 * All fields have defaults, so ProfilesUiState() is an idle, empty state with nothing selected.
 */
data class ProfilesUiState(
    val query: String = "",
    val loading: Boolean = false,
    val items: List<ProfileSearchSummary> = emptyList(),
    val selected: UserProfile? = null,
    val selectedListings: List<MarketListing> = emptyList(),
    val error: String? = null,
)
