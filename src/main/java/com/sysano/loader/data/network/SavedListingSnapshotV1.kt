/*
 * Holds one saved market listing as a serializable record: an optional full MarketListing next to
 * its ids, metadata, media, analysis and stats, each with a default so JSON missing those keys
 * still decodes.
 */
package com.sysano.loader.data.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * In JSON, version uses the key listingVersion and listingClass uses class, which is a Kotlin
 * keyword.
 */
@Serializable
data class SavedListingSnapshotV1(
    val listing: MarketListing? = null,
    val listingId: String? = null,
    val privatePackageId: String? = null,
    val schemaVersion: Int = 1,
    @SerialName("listingVersion") val version: Int = 0,
    val type: String = "skin",
    val title: String = "",
    val description: String = "",
    val author: ListingAuthor? = null,
    val tags: List<String> = emptyList(),
    @SerialName("class") val listingClass: String = "auto",
    val media: ListingMediaSet = ListingMediaSet(),
    val analysis: JsonObject = JsonObject(emptyMap()),
    val compatibility: ListingCompatibility? = null,
    val stats: ListingStats = ListingStats(),
    val publishedAt: String = "",
    val updatedAt: String = "",
)
