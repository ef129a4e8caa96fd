/*
 * Checks PublishPackageAdapter.adaptForPublish on two kinds of input. An exported overlay skin
 * config is turned into a portable package. The source summary sent with it is kept only if it
 * agrees with that config, and it is then rebound to the package's slot and item. The summary is
 * dropped when its rarity counts disagree. A package that is already portable, given with no
 * summary, comes back equal to what went in.
 */
package com.sysano.loader.data.market

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class PublishPackageAdapterTest {
    /**
     * One set of replacement fields, used in both the overlay config and the summary's
     * composition, so the two agree unless a test changes one of them.
     */
    private val replacement =
        """"charm":0,"collection":0,"itemId":0,"newSkinId":101,"originalSkinId":0,"originalSkinName":"","patternSeed":3,""" +
            """"quantity":0,"rarity":2,"shields":[0,0,0,0,0],"skinName":"G22 Dune","slotIndex":-1,"statTrackValue":0,""" +
            """"stickers":[5,0,0,0,0],"weaponId":1,"weaponName":"G22""""
    private val overlay = Json.parseToJsonElement(
        """{"author":{"displayName":"Lumen","id":"u_lumen"},"createdAt":"2026-01-01T00:00:00Z","gameBuild":"0.31.2",""" +
            """"id":"local-skin-1","kind":"skinConfig","name":"Red set","replacements":[{$replacement}],"schemaVersion":2,""" +
            """"updatedAt":"2026-01-02T00:00:00Z","visualGold":0,"visualSilver":0}""",
    )

    /**
     * The default rarity 2 matches the replacement's rarity; any other value makes the rarity
     * counts disagree with the package.
     */
    private fun summary(rarity: Int = 2) = Json.parseToJsonElement(
        """{"sourceFingerprint":"${"a".repeat(64)}","fingerprintAlgorithm":"sha256","fingerprintVersion":1,"replacements":1,""" +
            """"stickers":1,"shields":0,"charms":0,"rarities":{"$rarity":1},"gameBuild":"0.31.2","composition":{"replacementCount":1,""" +
            """"uniqueSkinCount":1,"stickerCount":1,"shieldCount":0,"charmCount":0,"rarityBreakdown":[{"rarity":$rarity,"count":1}],""" +
            """"replacements":[{"replacementIndex":0,$replacement}]}}""",
    ).jsonObject

    @Test
    fun exportedSkinBecomesPortableAndItsSummaryIsBoundToIt() {
        val adapted = PublishPackageAdapter().adaptForPublish(overlay, summary())
        val pack = adapted.packageElement.jsonObject
        // The source block of the package's only replacement, read after conversion.
        val source = pack.getValue("replacements").jsonArray.single().jsonObject.getValue("source").jsonObject
        // The overlay's placeholders are rebound to the converted package's slot and item.
        val bound = adapted.sourceSummary!!.getValue("composition").jsonObject.getValue("replacements").jsonArray.single().jsonObject
        // The summary's placeholder slotIndex of -1 now holds the converted package's inventory
        // slot id.
        assertEquals(source.getValue("inventorySlotId").jsonPrimitive.int, bound.getValue("slotIndex").jsonPrimitive.int)
        // The summary's itemId of 0 is replaced with 1.
        assertEquals(1, bound.getValue("itemId").jsonPrimitive.int)
        assertEquals("0.31.2", pack.getValue("game").jsonObject.getValue("build").jsonPrimitive.content)
    }

    @Test
    fun aSummaryThatDisagreesIsLeftOutAndPortablePackagesPassUnchanged() {
        // With rarity 3 against the config's 2, the summary is dropped; the result holds only the
        // package.
        assertNull(PublishPackageAdapter().adaptForPublish(overlay, summary(rarity = 3)).sourceSummary)
        val portable = JsonObject(mapOf("schemaVersion" to Json.parseToJsonElement("1")))
        // An object carrying only schemaVersion 1 is treated as portable and returned unchanged,
        // with no summary.
        assertEquals(AdaptedPublishPackage(portable, null), PublishPackageAdapter().adaptForPublish(portable, null))
    }
}
