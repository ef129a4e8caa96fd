/*
 * Holds one listing that kotlinx.serialization reads from or writes to JSON, with nested types for
 * author, media, package, compatibility, stats and signature.
 */
package com.sysano.loader.data.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
data class MarketListing(
    val schemaVersion: Int,
    val id: String,
    val version: Int,
    val type: String,
    val title: String,
    val description: String,
    val author: ListingAuthor,
    val tags: List<String> = emptyList(),
    @SerialName("class")
    val listingClass: String = "auto",
    val media: ListingMediaSet = ListingMediaSet(),
    val analysis: JsonObject = JsonObject(emptyMap()),
    @SerialName("package")
    val packageInfo: ListingPackage? = null,
    val compatibility: ListingCompatibility? = null,
    val stats: ListingStats = ListingStats(),
    val publishedAt: String,
    val updatedAt: String,
    val signature: SignedProjection? = null,
)
