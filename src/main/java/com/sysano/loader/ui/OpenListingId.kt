package com.sysano.loader.ui

import java.util.concurrent.CancellationException

/**
 * Applies cached like/save flags before the network fetch, and drops any result once
 * isCurrentDetailRequest reports a newer request.
 */
private suspend fun AppViewModel.openListingId(
    signedIn: Boolean,
    id: String,
    generation: Long,
) {
    val cachedInteraction = if (signedIn) container.interactions.cached(id) else null
    if (signedIn && cachedInteraction != null) {
        if (!isCurrentDetailRequest(id, generation)) return
        mutableDetail.value = mutableDetail.value.copy(
            visibleLiked = cachedInteraction.visibleLiked,
            visibleSaved = cachedInteraction.visibleSaved,
        )
    }
    val detail = try {
        val fetch = openListingDetailFetch(signedIn, this, id)
        loadDeepLinkDetailWithRetry { fetch() }
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (error: Throwable) {
        if (isCurrentDetailRequest(id, generation)) {
            mutableDetail.value = mutableDetail.value.copy(
                isLoading = false,
                error = userMessage(error),
                isRetryableLoadError = isRetryableDetailFailure(error),
            )
        }
        return
    }
    if (!isCurrentDetailRequest(id, generation)) return
    mutableDetail.value = mutableDetail.value.copy(
        listing = detail.listing,
        usingCache = detail.fromCache,
        isLoading = false,
        isCompositionLoading = true,
        error = null,
        isRetryableLoadError = false,
    )
    // Composition is refreshed before interactions, and guests skip the interaction refresh
    // entirely.
    refreshComposition(id)
    if (!signedIn) return
    // The first onFailure rethrows cancellation, so the last onFailure only clears
    // isSavingInteraction after real failures.
    runCatching { container.interactions.refresh(id) }
        .onFailure { error -> if (error is CancellationException) throw error }
        .onSuccess { state ->
            if (!isCurrentDetailRequest(id, generation)) return
            mutableDetail.value = mutableDetail.value.copy(
                visibleLiked = state.visibleLiked,
                visibleSaved = state.visibleSaved,
                isSavingInteraction = false,
            )
        }
        .onFailure {
            if (!isCurrentDetailRequest(id, generation)) return
            mutableDetail.value = mutableDetail.value.copy(isSavingInteraction = false)
        }
}
