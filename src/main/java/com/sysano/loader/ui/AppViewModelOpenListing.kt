package com.sysano.loader.ui

import com.sysano.loader.data.network.MarketListing
import java.util.concurrent.CancellationException

// Results are dropped once another detail request has replaced this one.
internal suspend fun AppViewModel.openListing(signedIn: Boolean, preview: MarketListing, generation: Long) {
    if (signedIn) {
        // Cached like/save flags show at once, before the network refresh.
        container.interactions.cached(preview.id)?.let { cached ->
            if (!isCurrentDetailRequest(preview.id, generation)) return
            mutableDetail.value = mutableDetail.value.copy(
                visibleLiked = cached.visibleLiked,
                visibleSaved = cached.visibleSaved,
            )
        }
    }
    // Detail and interaction failures are handled separately. Cancellation is rethrown in both
    // rather than shown.
    runCatching { fetchListingDetail(signedIn, preview.id) }.onSuccess { detail ->
        if (!isCurrentDetailRequest(preview.id, generation)) return
        mutableDetail.value = mutableDetail.value.copy(
            loading = false,
            listing = detail.listing,
            fromCache = detail.fromCache,
            error = null,
            errorIsRetryable = false,
        )
    }.onFailure { error ->
        if (error is CancellationException) throw error
        // A superseded request must not overwrite the newer one's state.
        if (!isCurrentDetailRequest(preview.id, generation)) return
        mutableDetail.value = mutableDetail.value.copy(
            loading = false,
            error = userMessage(error),
            errorIsRetryable = isRetryableDetailFailure(error),
        )
    }
    // Interactions are only refreshed when signed in.
    if (!signedIn) return
    runCatching {
        container.interactions.refresh(preview.id)
    }.onSuccess { state ->
        if (!isCurrentDetailRequest(preview.id, generation)) return
        mutableDetail.value = mutableDetail.value.copy(
            visibleLiked = state.visibleLiked,
            visibleSaved = state.visibleSaved,
            interactionsLoading = false,
        )
    }.onFailure { error ->
        if (error is CancellationException) throw error
        // On failure the earlier cached flags stay; only the loading indicator stops.
        if (!isCurrentDetailRequest(preview.id, generation)) return
        mutableDetail.value = mutableDetail.value.copy(
            interactionsLoading = false,
        )
    }
}
