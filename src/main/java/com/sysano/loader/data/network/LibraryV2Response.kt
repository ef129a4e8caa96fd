/*
 * Decoded library page; every field has a default, so keys absent from the JSON still decode.
 */
package com.sysano.loader.data.network

import kotlinx.serialization.Serializable

/**
 * A missing total falls back to items.size, so three items and no total give 3.
 */
@Serializable
data class LibraryV2Response(
    val schemaVersion: Int = 2,
    val revision: Int = 0,
    val items: List<LibraryItemV2> = emptyList(),
    val total: Int = items.size,
    val nextCursor: String? = null,
    val counts: LibrarySectionCountsV1 = LibrarySectionCountsV1(),
    val updatedAt: String = "",
)
