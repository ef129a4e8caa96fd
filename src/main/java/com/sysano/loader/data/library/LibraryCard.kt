package com.sysano.loader.data.library

import com.sysano.loader.data.network.MarketListing
import kotlinx.serialization.Serializable

/** Library card, optionally carrying its nested MarketListing. */
@Serializable
data class LibraryCard(
    val id: String,
    val listingId: String?,
    val listing: MarketListing? = null,
    val pinnedVersion: Int = 0,
    val availableVersion: Int? = null,
    val availability: String = "available",
    val savedAt: String = "",
    val lastAppliedAt: String? = null,
    val applicationCount: Int = 0,
    val note: String = "",
    val pinned: Boolean = false,
    val saved: Boolean = false,
    val liked: Boolean = false,
    val published: Boolean = false,
    val privateItem: Boolean = false
)
