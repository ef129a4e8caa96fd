package com.sysano.loader.ui

import com.sysano.loader.data.market.PublishDraft
import com.sysano.loader.data.market.displayPublishTags
import com.sysano.loader.data.market.normalizePublishTags
import java.util.concurrent.CancellationException

private suspend fun AppViewModel.submitPublish(publish: PublishUiState) {
    // The normalized tags are sent to the server, while the display form is shown in the UI.
    val cleanTags = normalizePublishTags(publish.tags)
    mutablePublish.value = publish.copy(isSubmitting = true, tags = displayPublishTags(publish.tags), error = null)
    runCatching {
        container.market.publish(
            PublishDraft(
                packageJson = publish.packageJson,
                sourceSummary = publish.sourceSummary,
                title = publish.title,
                description = publish.description,
                tags = cleanTags,
                listingClass = publish.listingClass,
                media = publish.effectiveMedia,
                idempotencyKey = publish.idempotencyKey,
            ),
        )
    }.onFailure { error ->
        if (error is CancellationException) throw error
        // Copies the current value rather than the argument, so edits made during submission are
        // kept.
        mutablePublish.value = mutablePublish.value.copy(isSubmitting = false, error = userMessage(error))
    }.onSuccess { listing ->
        mutablePublish.value = mutablePublish.value.copy(step = 3, isSubmitting = false, completed = listing)
        refreshMarket()
        refreshProfile()
    }
}
