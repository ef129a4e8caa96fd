package com.sysano.loader.data.library

import com.sysano.loader.data.network.LibraryItemV2
import com.sysano.loader.data.network.ListingAuthor
import com.sysano.loader.data.network.MarketListing
import com.sysano.loader.data.network.SavedListingSnapshotV1
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * Builds a card from a library item; the requested section also forces its matching flag true.
 */
private fun LibraryItemV2.toCard(section: LibrarySection): LibraryCard {
    val source = source as? JsonObject
    val sourceListingId = (source?.get("listingId") as? JsonPrimitive)?.contentOrNull
    val sourcePrivatePackageId = (source?.get("privatePackageId") as? JsonPrimitive)?.contentOrNull
    val sourceSnapshot = snapshot
    // Precedence: the item's own id, then source.listingId, then the snapshot's embedded listing,
    // then snapshot.listingId.
    val listingId = this.listingId ?: sourceListingId ?: sourceSnapshot?.let { sourceSnapshot.listing?.id } ?: sourceSnapshot?.listingId
    val privatePackageId = sourcePrivatePackageId ?: sourceSnapshot?.privatePackageId
    val packageId = listingId ?: privatePackageId
    val snapshotListing = snapshot?.asListing(fallbackId = packageId, fallbackVersion = pinnedVersion)
    // A listing id wins; "private" only when no listing id exists but a private package id does.
    val kind = if (listingId == null && privatePackageId != null) "private" else "listing"
    // Blank ids are synthesized, e.g. listing "abc" pinned at 3 gives "listing:abc:3".
    val id = id.ifBlank { "$kind:${packageId.orEmpty()}:$pinnedVersion" }
    val normalizedSections = sections.toSet()
    return LibraryCard(
        id = id,
        listingId = listingId,
        listing = snapshotListing,
        pinnedVersion = pinnedVersion.takeIf { it > 0 } ?: snapshotListing?.version ?: 0,
        availableVersion = availableVersion,
        availability = availability,
        savedAt = savedAt,
        lastAppliedAt = lastAppliedAt,
        applicationCount = applicationCount.coerceAtLeast(0),
        note = note,
        pinned = pinned,
        saved = saved || "saved" in normalizedSections || section == LibrarySection.SAVED,
        liked = liked || "liked" in normalizedSections || section == LibrarySection.LIKED,
        published = published || "published" in normalizedSections || section == LibrarySection.PUBLISHED,
        privateItem = privateItem || privatePackageId != null || "private" in normalizedSections || section == LibrarySection.PRIVATE,
    )
}

private fun SavedListingSnapshotV1.asListing(
    fallbackId: String?,
    fallbackVersion: Int,
): MarketListing? {
    // An embedded listing is returned untouched; fallbacks apply only when rebuilding.
    listing?.let { return it }
    val id = listingId ?: fallbackId ?: return null
    // No listing is built without an id or a title.
    if (title.isBlank()) return null
    // A non-positive version takes fallbackVersion raised to at least 1, so 0 and 0 give 1.
    return MarketListing(
        schemaVersion = schemaVersion,
        id = id,
        version = version.takeIf { it > 0 } ?: fallbackVersion.coerceAtLeast(1),
        type = type,
        title = title,
        description = description,
        author = author ?: ListingAuthor(id = "unknown", displayName = "SysaNo"),
        tags = tags,
        listingClass = listingClass,
        media = media,
        analysis = analysis,
        compatibility = compatibility,
        stats = stats,
        publishedAt = publishedAt,
        updatedAt = updatedAt,
    )
}
