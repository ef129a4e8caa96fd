/*
 * Holds the listing edit form's fields, media import flags and save outcome as one immutable
 * value, with derived checks for submitting and sending media.
 */
package com.sysano.loader.ui

import com.sysano.loader.data.network.MarketListing
import com.sysano.loader.data.network.PublishMediaInput

data class ListingEditUiState(
    val listing: MarketListing? = null,
    val title: String = "",
    val description: String = "",
    val tags: String = "",
    val listingClass: String = "auto",
    val mediaEditing: Boolean = false,
    val replaceMedia: Boolean = false,
    val cover: PublishMediaInput? = null,
    val coverName: String = "",
    val coverImporting: Boolean = false,
    val gallery: List<PublishMediaInput> = emptyList(),
    val galleryNames: List<String> = emptyList(),
    val galleryImporting: Boolean = false,
    val saving: Boolean = false,
    val saved: MarketListing? = null,
    val error: String? = null,
) {
    /**
     * Needs a loaded listing, a non-blank title and description, and no save or media import
     * running.
     */
    val canSubmit: Boolean
        get() = !saving && !mediaImporting && listing != null && title.isNotBlank() && description.isNotBlank()

    val mediaImporting: Boolean
        get() = coverImporting || galleryImporting

    /**
     * Never negative: five gallery items give zero.
     */
    val gallerySlotsRemaining: Int
        get() = (4 - gallery.size).coerceAtLeast(0)

    /**
     * Null keeps the current media; otherwise the cover, if set, comes before at most four gallery
     * items.
     */
    val replacementMedia: List<PublishMediaInput>?
        get() = if (replaceMedia) listOfNotNull(cover) + gallery.take(4) else null
}
