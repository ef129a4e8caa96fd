/*
 * Decides whether the current profile may edit a library card's listing and seeds the editor state
 * from that listing. It then validates the edited state and reduces it to a request containing
 * only the fields that changed. Validation stops at the first failed rule by throwing
 * ListingEditValidationException with a code, and for tags also a one-based position. A null
 * request means nothing differs from the source listing.
 */
package com.sysano.loader.ui

import com.sysano.loader.data.library.LibraryCard
import com.sysano.loader.data.network.ListingEditRequest
import com.sysano.loader.data.network.MarketListing

private val NON_EDITABLE_AVAILABILITY = setOf("revoked", "blocked", "deleted", "deleted_by_author")
private val LISTING_CLASSES = setOf("auto", "budget", "medium", "expensive")
private val TAG_PATTERN = Regex("""^[a-z0-9а-яё][a-z0-9а-яё_-]{0,23}$""")

/**
 * All of these must hold: the card has a listing, it is not private, the profile id is non-blank
 * and matches the author, and its availability is not in the blocked set.
 */
internal fun LibraryCard.canEditBy(profileId: String?): Boolean {
    val item = listing ?: return false
    return !privateItem &&
        !profileId.isNullOrBlank() &&
        item.author.id == profileId &&
        availability !in NON_EDITABLE_AVAILABILITY
}

internal fun MarketListing.toEditUiState(): ListingEditUiState =
    ListingEditUiState(
        listing = this,
        title = title,
        description = description,
        tags = tags.joinToString(" ") { "#$it" },
        listingClass = listingClass,
    )

internal fun ListingEditUiState.requestOrNull(): ListingEditRequest? {
    // failListingEdit returns Nothing, so the elvis makes source non-null below.
    val source = listing ?: failListingEdit(ListingEditValidationCode.NO_LISTING)
    // Media replacement is allowed only for listings of type "skin".
    requireListingEdit(!replaceMedia || source.type == "skin", ListingEditValidationCode.THEME_MEDIA_LOCKED)
    // Length limits apply to the trimmed text, so surrounding whitespace never counts toward them.
    val normalizedTitle = title.trim()
    val normalizedDescription = description.trim()
    requireListingEdit(normalizedTitle.isNotEmpty(), ListingEditValidationCode.TITLE_REQUIRED)
    requireListingEdit(normalizedTitle.length <= 80, ListingEditValidationCode.TITLE_TOO_LONG)
    requireListingEdit(normalizedDescription.isNotEmpty(), ListingEditValidationCode.DESCRIPTION_REQUIRED)
    requireListingEdit(normalizedDescription.length <= 1200, ListingEditValidationCode.DESCRIPTION_TOO_LONG)
    // Consecutive separators produce empty pieces, which are filtered out. For example, "#Fast,
    // fast  red" becomes ["fast", "red"].
    val normalizedTags = tags.split(',', ' ', '\n', '\t')
        .asSequence()
        .map { it.trim().removePrefix("#").lowercase() }
        .filter(String::isNotEmpty)
        .distinct()
        .toList()
    // The limit counts tags after de-duplication, so repeated tags do not push the total over 12.
    requireListingEdit(normalizedTags.size <= 12, ListingEditValidationCode.TOO_MANY_TAGS)
    normalizedTags.forEachIndexed { index, value ->
        requireListingEdit(TAG_PATTERN.matches(value), ListingEditValidationCode.INVALID_TAG, index + 1)
    }
    // An unknown class falls back to "auto", which can register as a change if the source class
    // differs.
    val normalizedClass = listingClass.takeIf { it in LISTING_CLASSES } ?: "auto"
    // Each field stays null when it equals the source value. Media is sent only for skins.
    val request = ListingEditRequest(
        title = normalizedTitle.takeIf { it != source.title },
        description = normalizedDescription.takeIf { it != source.description },
        tags = normalizedTags.takeIf { it != source.tags },
        listingClass = normalizedClass.takeIf { it != source.listingClass },
        media = replacementMedia.takeIf { source.type == "skin" },
    )
    // If every field is null, the edit is a no-op and the function returns null instead of a
    // request.
    val hasChanges = request.title != null || request.description != null ||
        request.tags != null || request.listingClass != null || request.media != null
    return request.takeIf { hasChanges }
}

private fun requireListingEdit(condition: Boolean, code: ListingEditValidationCode, itemIndex: Int? = null) {
    if (!condition) failListingEdit(code, itemIndex)
}

/**
 * The Nothing return type lets this be used in expressions such as the elvis above.
 */
private fun failListingEdit(code: ListingEditValidationCode, itemIndex: Int? = null): Nothing =
    throw ListingEditValidationException(code, itemIndex)
