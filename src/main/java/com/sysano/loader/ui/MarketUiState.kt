package com.sysano.loader.ui

import com.sysano.loader.data.market.MarketQuery
import com.sysano.loader.data.network.MarketFacets
import com.sysano.loader.data.network.MarketListing
import com.sysano.loader.data.network.MarketSuggestion

/**
 * Starts with loading true, so the first frame shows progress before any fetch. query drives the
 * gallery, while draftQuery holds filter edits with their own draftTotal.
 */
data class MarketUiState(
    val loading: Boolean = true,
    val query: MarketQuery = MarketQuery(),
    val draftQuery: MarketQuery = MarketQuery(),
    val listings: List<MarketListing> = emptyList(),
    val total: Int = 0,
    /** The total for the draft filters, kept apart from the gallery's total. */
    val draftTotal: Int? = null,
    /** Loading while the draft filters' total is previewed, apart from the gallery's first-page loading. */
    val filtersPreviewLoading: Boolean = false,
    val suggestions: List<MarketSuggestion> = emptyList(),
    val suggestionKind: String? = null,
    val nextCursor: String? = null,
    val loadingMore: Boolean = false,
    val v2Available: Boolean = true,
    val error: String? = null,
    val offline: Boolean = false,
)
