/*
 * Maps raw listing JSON and skin data to display values. Lenient JSON readers turn missing,
 * mistyped or invalid entries into safe defaults instead of failing. Skin ids are normalised
 * before a preview URL is built, and rarity codes 1 to 7 map to a color and a label resource.
 */
package com.sysano.loader.ui

import androidx.annotation.StringRes
import androidx.compose.ui.graphics.Color
import com.sysano.loader.R
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull

private const val STAT_TRACK_SKIN_ID_OFFSET = 1_000_000
private const val STAT_TRACK_SKIN_ID_UPPER_BOUND = 2_000_000

/**
 * Returns 0 when the key is absent, is not a primitive, or is not an integer, and clamps negative
 * values to 0.
 */
internal fun JsonObject.nonNegativeInt(key: String): Int =
    ((this[key] as? JsonPrimitive)?.intOrNull ?: 0).coerceAtLeast(0)

/**
 * The cap applies after filtering and de-duplication, so [3, 0, 3, 5] yields [3, 5]. Non-integer
 * entries are skipped rather than failing the list.
 */
internal fun JsonObject.positiveIntList(key: String, maximum: Int = 8): List<Int> =
    (this[key] as? JsonArray).orEmpty()
        .mapNotNull { (it as? JsonPrimitive)?.intOrNull }
        .filter { it > 0 }
        .distinct()
        .take(maximum)

/**
 * Unlike positiveIntList, duplicates are kept. Only blank or non-string entries are dropped before
 * the cap.
 */
internal fun JsonObject.stringList(key: String, maximum: Int = 12): List<String> =
    (this[key] as? JsonArray).orEmpty()
        .mapNotNull { (it as? JsonPrimitive)?.contentOrNull }
        .filter(String::isNotBlank)
        .take(maximum)

// Stat-track ids are offset from the base skin id; previews use the base id.
internal fun canonicalSkinPreviewId(id: Int): Int =
    if (id in STAT_TRACK_SKIN_ID_OFFSET..<STAT_TRACK_SKIN_ID_UPPER_BOUND) {
        // For example, 1_000_123 becomes 123. The upper bound is exclusive, so 2_000_000 is left
        // unchanged.
        id - STAT_TRACK_SKIN_ID_OFFSET
    } else {
        id
    }

internal fun skinPreviewUrl(id: Int): String =
    "https://skins.example/" +
      "skins/${canonicalSkinPreviewId(id)}.png"

/**
 * Null or unknown rarity gets the neutral fallback color, so callers never need a null check here.
 * Keep these cases aligned with rarityLabelResource.
 */
internal fun rarityPreviewColor(rarity: Int?): Color =
    when (rarity) {
        1 -> Color(0xFFB0B0B0)
        2 -> Color(0xFF82D4F2)
        3 -> Color(0xFF4B69FF)
        4 -> Color(0xFF8847FF)
        5 -> Color(0xFFD32EE6)
        6 -> Color(0xFFEB4B4B)
        7 -> Color(0xFFFFD700)
        else -> Color(0xFF6B6971)
    }

/**
 * Unlike the color, an unknown rarity gives null, so callers must handle the case where there is
 * no label.
 */
@StringRes internal fun rarityLabelResource(rarity: Int?): Int? =
    when (rarity) {
        1 -> R.string.skin_rarity_common
        2 -> R.string.skin_rarity_uncommon
        3 -> R.string.skin_rarity_rare
        4 -> R.string.skin_rarity_epic
        5 -> R.string.skin_rarity_legendary
        6 -> R.string.skin_rarity_arcane
        7 -> R.string.skin_rarity_nameless
        else -> null
    }
