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
    /** 草稿筛选的总数，与画廊的 total 分开保存。 */
    val draftTotal: Int? = null,
    /** 预览草稿筛选 total 时的 loading，区别于画廊首屏 loading。 */
    val filtersPreviewLoading: Boolean = false,
    val suggestions: List<MarketSuggestion> = emptyList(),
    val suggestionKind: String? = null,
    val nextCursor: String? = null,
    val loadingMore: Boolean = false,
    val v2Available: Boolean = true,
    val error: String? = null,
    val offline: Boolean = false,
)
