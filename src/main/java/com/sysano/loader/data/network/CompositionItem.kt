/*
 * Describes one serialized composition entry, which maps a source item to a target item and skin
 * and carries optional names, rarity and attached item ids.
 */
package com.sysano.loader.data.network

import kotlinx.serialization.Serializable

/**
 * Only replacementId, sourceItemId, targetItemId and skinId lack defaults, so decoding fails when
 * one is missing, while absent optional fields become null or empty lists.
 */
@Serializable
data class CompositionItem(
    val replacementId: String,
    val replacementIndex: Int? = null,
    val sourceSlotIndex: Int? = null,
    val sourceItemId: Int,
    val targetItemId: Int,
    val skinId: Int,
    val originalSkinId: Int? = null,
    val rarity: Int? = null,
    val collection: Int? = null,
    val quantity: Int? = null,
    val weaponName: String? = null,
    val originalSkinName: String? = null,
    val skinName: String? = null,
    val stickerItemIds: List<Int> = emptyList(),
    val charmItemId: Int? = null,
    val shieldItemId: Int? = null,
    val shieldItemIds: List<Int> = emptyList()
)
