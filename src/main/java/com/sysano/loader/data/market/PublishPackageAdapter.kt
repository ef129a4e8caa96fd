package com.sysano.loader.data.market

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * Turns a skin config exported by SysaNo (the installed "skinConfig" form that MarketPackageAdapter
 * writes) back into the portable SkinConfigV2 that Market accepts, and binds its source summary to
 * the converted package. Packages already in a portable form are published as they are.
 */
class PublishPackageAdapter {
    fun adaptForPublish(packageElement: JsonElement, sourceSummary: JsonObject?): AdaptedPublishPackage {
        val root = packageElement.jsonObject
        if (root["kind"]?.jsonPrimitive?.contentOrNull != "skinConfig") {
            return AdaptedPublishPackage(packageElement, sourceSummary)
        }
        val converted = portableSkin(root)
        // A summary that no longer matches the package is left out rather than sent stale.
        val summary = sourceSummary?.let { PublishSourceSummaryNormalizer.normalizeOrNull(it, root, converted) }
        return AdaptedPublishPackage(converted, summary)
    }

    private fun portableSkin(root: JsonObject): JsonObject {
        val replacements = root["replacements"]?.jsonArray
            ?: throw IllegalArgumentException("В конфиге нет замен")
        // Inventory slots only have to be unique inside the package. Known slots are kept; the
        // overlay's placeholders (-1) and every sticker, shield and charm get the next free one.
        val known = replacements.map { it.jsonObject.int("slotIndex") }
        val used = mutableSetOf<Int>()
        var next = (known.maxOrNull() ?: 0).coerceAtLeast(0) + 1
        fun slot(preferred: Int = -1): Int =
            if (preferred >= 0 && used.add(preferred)) preferred else next++.also { used.add(it) }
        val author = root["author"]?.jsonObject
        return buildJsonObject {
            put("schemaVersion", 2)
            put("id", root.text("id"))
            put("title", root.text("name"))
            put("createdAt", root.text("createdAt"))
            put("updatedAt", root.text("updatedAt"))
            put("game", buildJsonObject {
                put("id", "standoff2")
                put("build", root.text("gameBuild"))
            })
            put("author", buildJsonObject {
                put("id", author?.text("id").orEmpty())
                put("displayName", author?.text("displayName").orEmpty())
            })
            put("replacements", buildJsonArray {
                replacements.forEachIndexed { index, element ->
                    val item = element.jsonObject
                    val weaponId = item.int("weaponId")
                    // An overlay placeholder item id (0) stands for the weapon itself.
                    val itemId = item.int("itemId").takeIf { it > 0 } ?: weaponId
                    require(itemId > 0 && weaponId > 0) { "Замена ${index + 1} не привязана к предмету" }
                    add(buildJsonObject {
                        put("replacementId", "replacement-${index + 1}")
                        put("source", buildJsonObject {
                            put("type", "weapon")
                            put("inventorySlotId", slot(item.int("slotIndex")))
                            put("itemId", itemId)
                        })
                        put("target", buildJsonObject {
                            put("itemId", weaponId)
                            put("skinId", item.int("newSkinId"))
                            put("statTrack", item.int("statTrackValue"))
                            put("pattern", item.int("patternSeed"))
                            put("stickers", item.decorations("stickers", ::slot))
                            put("shields", item.decorations("shields", ::slot))
                            item.int("charm").takeIf { it > 0 }?.let { charm ->
                                put("charm", buildJsonObject {
                                    put("inventorySlotId", slot())
                                    put("itemId", charm)
                                })
                            }
                        })
                    })
                }
            })
        }
    }

    // The overlay keeps five fixed positions with 0 for an empty one; the portable form lists
    // only the filled positions.
    private fun JsonObject.decorations(key: String, slot: (Int) -> Int): JsonArray = buildJsonArray {
        this@decorations[key]?.jsonArray.orEmpty().forEachIndexed { position, value ->
            val id = value.jsonPrimitive.int
            if (id > 0) add(buildJsonObject {
                put("slot", position)
                put("inventorySlotId", slot(-1))
                put("itemId", id)
            })
        }
    }

    private fun JsonObject.int(key: String): Int =
        this[key]?.jsonPrimitive?.int ?: throw IllegalArgumentException("В конфиге нет поля $key")

    private fun JsonObject.text(key: String): String =
        (this[key] as? JsonPrimitive)?.contentOrNull ?: throw IllegalArgumentException("В конфиге нет поля $key")
}
