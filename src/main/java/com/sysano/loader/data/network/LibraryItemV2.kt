/*
 * Models one saved library entry for kotlinx.serialization JSON, holding its listing reference,
 * pinned version, optional snapshot, timestamps and flags for the entry.
 */
package com.sysano.loader.data.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull

/**
 * Every property has a default, so any key missing from the JSON decodes to that value. The source
 * field is kept as an undecoded JsonElement that defaults to JsonNull, and the JSON key private
 * maps to privateItem.
 */
@Serializable
data class LibraryItemV2(
    val id: String = "",
    val listingId: String? = null,
    val source: JsonElement = JsonNull,
    val pinnedVersion: Int = 0,
    val snapshot: SavedListingSnapshotV1? = null,
    val savedAt: String = "",
    val lastAppliedAt: String? = null,
    val applicationCount: Int = 0,
    val note: String = "",
    val pinned: Boolean = false,
    val availableVersion: Int? = null,
    val availability: String = "available",
    val sections: List<String> = emptyList(),
    val saved: Boolean = false,
    val liked: Boolean = false,
    val published: Boolean = false,
    @SerialName("private") val privateItem: Boolean = false,
)
