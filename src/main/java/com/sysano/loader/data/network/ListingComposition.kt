/*
 * Models one listing's composition for kotlinx.serialization: items, rarity counts, totals,
 * palette and layout, plus a required signature.
 */
package com.sysano.loader.data.network

import kotlinx.serialization.Serializable

/**
 * Decoding fails if schemaVersion, listingId, listingVersion, kind, complete or signature is
 * absent; other fields fall back to defaults.
 */
@Serializable
data class ListingComposition(
    val schemaVersion: Int,
    val listingId: String,
    val listingVersion: Int,
    val kind: String,
    val complete: Boolean,
    val sourceFingerprint: String? = null,
    val skinIds: List<Int> = emptyList(),
    val items: List<CompositionItem> = emptyList(),
    val rarityBreakdown: List<RarityCount> = emptyList(),
    val totals: CompositionTotals = CompositionTotals(),
    val palette: List<String> = emptyList(),
    val tabCount: Int = 0,
    val hasBackground: Boolean = false,
    val layout: String = "top",
    val signature: SignedProjection,
)
