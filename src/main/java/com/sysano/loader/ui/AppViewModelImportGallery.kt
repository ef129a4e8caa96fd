package com.sysano.loader.ui

import android.net.Uri
import java.util.concurrent.CancellationException

internal suspend fun AppViewModel.importGallery(uris: List<Uri>, remaining: Int) {
    runCatching {
        // Duplicates go before the cap, so a repeated URI never takes two of the remaining slots.
        uris.distinct().take(remaining).map { uri ->
            readPublishMedia(uri, "gallery")
        }
    }.onSuccess { media ->
        updatePublishContent {
            // Files and names are capped at 4 alike, so they stay index-aligned.
            val mergedFiles = (gallery + media.map { it.first }).take(4)
            val mergedNames = (galleryNames + media.map { it.second }).take(4)
            copy(gallery = mergedFiles, galleryNames = mergedNames)
        }
    }.onFailure { error ->
        if (error is CancellationException) throw error
        mutablePublish.value = mutablePublish.value.copy(error = userMessage(error))
    }
}
