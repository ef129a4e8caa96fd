/*
 * Holds the immutable state of the multi-step publish flow: the source package, the local config
 * choice, the listing text, the media and the progress flags. The derived properties below are
 * computed from the current fields on every read and are never stored, so they cannot fall out of
 * step with the lists they depend on.
 */
package com.sysano.loader.ui

import com.sysano.loader.data.config.ExportedLocalMedia
import com.sysano.loader.data.config.LocalConfigSummary
import com.sysano.loader.data.market.canSelectCustomPublishCover
import com.sysano.loader.data.market.composePublishMedia
import com.sysano.loader.data.market.newPublishIdempotencyKey
import com.sysano.loader.data.market.remainingPublishGallerySlots
import com.sysano.loader.data.network.MarketListing
import com.sysano.loader.data.network.PublishMediaInput
import kotlinx.serialization.json.JsonObject

/**
 * The idempotencyKey default runs only when an instance is built without that argument, so copy()
 * keeps the existing key.
 */
internal data class PublishUiState(
    val idempotencyKey: String = newPublishIdempotencyKey(),
    val step: Int = 0,
    val packageJson: String = "",
    val sourceSummary: JsonObject? = null,
    val packageName: String = "",
    val localConfigs: List<LocalConfigSummary> = emptyList(),
    val selectedLocalConfigKey: String? = null,
    val localConfigsLoading: Boolean = false,
    val localConfigsFromCache: Boolean = false,
    val bridgeExportAvailable: Boolean = false,
    val localConfigsMessage: String? = null,
    val exportingLocalConfig: Boolean = false,
    val title: String = "",
    val description: String = "",
    val tags: String = "",
    val listingClass: String = "auto",
    val requiredMedia: List<ExportedLocalMedia> = emptyList(),
    val cover: PublishMediaInput? = null,
    val coverName: String = "",
    val coverImporting: Boolean = false,
    val gallery: List<PublishMediaInput> = emptyList(),
    val galleryNames: List<String> = emptyList(),
    val galleryImporting: Boolean = false,
    val publishing: Boolean = false,
    val error: String? = null,
    val published: MarketListing? = null,
) {
    /**
     * Config selection is locked while an export is running.
     */
    val localConfigSelectionEnabled: Boolean
        get() = !exportingLocalConfig

    /**
     * The free gallery slots depend on how many media are required, whether a cover is set and how
     * large the gallery is.
     */
    val gallerySlotsRemaining: Int
        get() = remainingPublishGallerySlots(requiredMedia.size, cover != null, gallery.size)

    /**
     * Whether a custom cover is allowed depends on the required media count and the gallery size,
     * not on whether a cover is already set.
     */
    val customCoverAllowed: Boolean
        get() = canSelectCustomPublishCover(requiredMedia.size, gallery.size)

    /**
     * True while either the cover import or the gallery import is running.
     */
    val mediaImporting: Boolean
        get() = coverImporting || galleryImporting

    /**
     * Built anew on each read from the required media, the optional cover and the gallery.
     */
    val effectiveMedia: List<PublishMediaInput>
        get() = composePublishMedia(requiredMedia, cover, gallery)
}
