/*
 * Checks a source summary JSON against a strict shape and its own recomputed counts, then rebinds
 * each summary replacement's `slotIndex`, `itemId` and `weaponId` to the converted package's
 * values. Data flows from `normalizeOrNull` into `normalize`. `normalize` runs `validate`
 * leniently on the incoming summary, pairs the overlay, portable and summary replacements by
 * index, and rebuilds the summary. It then runs `validate` strictly and calls `matchesPackage` to
 * compare every replacement field with the package's `source` and `target` objects. Each failure
 * throws `IllegalArgumentException` or a similar exception, and the outer `runCatching` turns it
 * into `null`.
 */
package com.sysano.loader.data.market

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.longOrNull

object PublishSourceSummaryNormalizer {
    private const val MAX_REPLACEMENTS = 512
    /**
     * Five decoration slots per replacement give 512 * 5 = 2560 as the highest sticker or shield
     * total.
     */
    private const val MAX_DECORATIONS = MAX_REPLACEMENTS * 5
    /**
     * Summary text has two limits: at most 128 UTF-16 chars and at most 384 UTF-8 bytes.
     */
    private const val MAX_SUMMARY_TEXT_BYTES = 384
    private const val MAX_SUMMARY_TEXT_CHARS = 128
    private const val MAX_PATTERN = 1_000_000
    private const val MAX_RARITY = 255
    private val GAME_BUILD = Regex("^[0-9]+(?:\\.[0-9]+){1,3}$")
    private val SHA256 = Regex("^[0-9a-f]{64}$")
    private val SOURCE_SUMMARY_KEYS = setOf(
        "sourceFingerprint", "fingerprintAlgorithm", "fingerprintVersion", "replacements", "stickers",
        "shields", "charms", "rarities", "gameBuild", "composition"
    )
    private val SOURCE_COMPOSITION_KEYS = setOf(
        "replacementCount", "uniqueSkinCount", "stickerCount", "shieldCount", "charmCount",
        "rarityBreakdown", "replacements"
    )
    private val SOURCE_REPLACEMENT_KEYS = setOf(
        "replacementIndex", "slotIndex", "itemId", "originalSkinId", "newSkinId", "statTrackValue",
        "patternSeed", "charm", "quantity", "weaponId", "collection", "rarity", "weaponName",
        "originalSkinName", "skinName", "stickers", "shields"
    )
    /**
     * Every replacement key except `replacementIndex` must appear in the overlay replacement and
     * equal the summary's value, or the summary counts as stale.
     */
    private val BOUND_SOURCE_FIELDS = SOURCE_REPLACEMENT_KEYS - "replacementIndex"
    private const val MAX_RARITY_CLASSES = 64

    /**
     * Returns the rebuilt summary, or `null` if any check or lookup throws.
     */
    fun normalizeOrNull(
        summary: JsonObject,
        overlayPackage: JsonObject,
        convertedPackage: JsonObject
    ): JsonObject? = runCatching {
        normalize(summary, overlayPackage, convertedPackage)
    }.getOrNull()

    private fun normalize(
        sourceSummary: JsonObject,
        overlayPackage: JsonObject,
        convertedPackage: JsonObject
    ): JsonObject {
        // The first pass is lenient so that overlay placeholders survive until they are rebound:
        // `slotIndex` -1, `itemId` 0 and `weaponId` 0.
        validate(sourceSummary, allowOverlaySourceFields = true)
        val overlayReplacements = overlayPackage["replacements"] as? JsonArray
            ?: invalid("Overlay replacements are missing")
        val portableReplacements = convertedPackage["replacements"] as? JsonArray
            ?: invalid("Portable replacements are missing")
        val composition = sourceSummary.requiredObject("composition")
        val summaryReplacements = composition["replacements"] as? JsonArray
            ?: invalid("Summary replacements are missing")
        // All three arrays are paired by position, so their lengths must be equal before indexing.
        require(
            overlayReplacements.size == portableReplacements.size
                && overlayReplacements.size == summaryReplacements.size
        ) { "Summary replacement count does not match package" }

        val normalizedReplacements = overlayReplacements.mapIndexed { index, rawElement ->
            val rawReplacement = rawElement as? JsonObject
                ?: invalid("Overlay replacement ${index + 1} is malformed")
            val portableReplacement = portableReplacements[index] as? JsonObject
                ?: invalid("Portable replacement ${index + 1} is malformed")
            val summaryReplacement = summaryReplacements[index] as? JsonObject
                ?: invalid("Summary replacement ${index + 1} is malformed")
            // Comparison uses `JsonElement` equality, so a number in one object and the same
            // digits as a quoted string in the other do not match.
            require(BOUND_SOURCE_FIELDS.all { field ->
                rawReplacement[field] != null && rawReplacement[field] == summaryReplacement[field]
            }) { "Summary replacement ${index + 1} is stale" }
            val source = portableReplacement.requiredObject("source")
            val target = portableReplacement.requiredObject("target")
            // Rebind the overlay's slot and item ids to those of the converted package.
            buildJsonObject {
                // Copies every summary field first, so the three puts below overwrite `slotIndex`,
                // `itemId` and `weaponId` while keeping the key order.
                for ((key, value) in summaryReplacement) put(key, value)
                // A missing package id throws here, and `normalizeOrNull` turns that into `null`.
                put("slotIndex", requireNotNull(source["inventorySlotId"]))
                put("itemId", requireNotNull(source["itemId"]))
                put("weaponId", requireNotNull(target["itemId"]))
            }
        }

        // Rebuilds composition in its original key order, swapping in only the rebound
        // replacements.
        val normalizedComposition = buildJsonObject {
            for ((key, value) in composition) {
                if (key == "replacements") {
                    put("replacements", JsonArray(normalizedReplacements))
                } else {
                    put(key, value)
                }
            }
        }
        val normalized = buildJsonObject {
            for ((key, value) in sourceSummary) {
                if (key == "composition") {
                    put("composition", normalizedComposition)
                } else {
                    put(key, value)
                }
            }
        }
        // The strict pass requires `slotIndex` >= 0 and `itemId`/`weaponId` >= 1, so a rebound
        // value that is still a placeholder fails here.
        validate(normalized, allowOverlaySourceFields = false)
        // Validation alone does not tie the summary to the package, so every rebound field is
        // compared with it once more.
        require(matchesPackage(normalized, convertedPackage)) {
            "Summary does not match converted package"
        }
        return normalized
    }

    /**
     * Requires the exact key sets. It checks each declared count against a value recomputed from
     * the replacements, so a summary cannot claim totals it does not contain.
     */
    private fun validate(
        sourceSummary: JsonObject,
        allowOverlaySourceFields: Boolean
    ) {
        sourceSummary.requireKeys("sourceSummary", SOURCE_SUMMARY_KEYS)
        sourceSummary.requiredString("sourceFingerprint", 64, 64)
            .requirePattern(SHA256, "Source fingerprint is malformed")
        // The length bound of exactly 6 and the equality together admit only "sha256".
        require(sourceSummary.requiredString("fingerprintAlgorithm", 6, 6) == "sha256")
        require(sourceSummary.requiredInt("fingerprintVersion", 1, 1) == 1)

        val replacementCount = sourceSummary.requiredInt("replacements", 1, MAX_REPLACEMENTS)
        val stickerCount = sourceSummary.requiredInt("stickers", 0, MAX_DECORATIONS)
        val shieldCount = sourceSummary.requiredInt("shields", 0, MAX_DECORATIONS)
        val charmCount = sourceSummary.requiredInt("charms", 0, MAX_REPLACEMENTS)
        sourceSummary.requiredString("gameBuild", 1, 32)
            .requirePattern(GAME_BUILD, "Summary game build is malformed")
        // Rarity keys must be canonical decimal text. "3" is accepted, while "03" or "256" is
        // rejected, so distinct keys never collapse into the same `Int`.
        val declaredRarities = sourceSummary.requiredObject("rarities").entries.associate { (key, element) ->
            val rarity = key.parseCanonicalUnsigned(MAX_RARITY)
                ?: invalid("Summary rarity key is malformed")
            // A declared count of 0 is allowed here. A count of 0 can never equal the recomputed
            // counts, which only hold rarities that occur, so such an entry fails at the
            // comparison below.
            val count = element.exactInt(0, MAX_REPLACEMENTS)
                ?: invalid("Summary rarity count is malformed")
            rarity to count
        }
        require(declaredRarities.size <= MAX_RARITY_CLASSES) { "Too many summary rarity classes" }

        val composition = sourceSummary.requiredObject("composition")
        composition.requireKeys("sourceSummary.composition", SOURCE_COMPOSITION_KEYS)
        require(composition.requiredInt("replacementCount", 1, MAX_REPLACEMENTS) == replacementCount)
        val uniqueSkinCount = composition.requiredInt("uniqueSkinCount", 1, MAX_REPLACEMENTS)
        require(composition.requiredInt("stickerCount", 0, MAX_DECORATIONS) == stickerCount)
        require(composition.requiredInt("shieldCount", 0, MAX_DECORATIONS) == shieldCount)
        require(composition.requiredInt("charmCount", 0, MAX_REPLACEMENTS) == charmCount)
        val replacements = composition["replacements"] as? JsonArray
            ?: invalid("Summary replacements are malformed")
        require(replacements.size == replacementCount) {
            "Summary replacement count is inconsistent"
        }
        val uniqueSkins = LinkedHashSet<Int>()
        // Map equality ignores ordering, so this sorted map can be compared directly with the
        // declared `LinkedHashMap` values.
        val calculatedRarities = sortedMapOf<Int, Int>()
        var calculatedStickers = 0
        var calculatedShields = 0
        var calculatedCharms = 0
        replacements.forEachIndexed { index, element ->
            val replacement = element as? JsonObject
                ?: invalid("Summary replacement ${index + 1} is malformed")
            replacement.requireKeys(
                "sourceSummary replacement ${index + 1}",
                SOURCE_REPLACEMENT_KEYS
            )
            // `replacementIndex` must equal the array position, e.g. the third element must carry
            // 2.
            require(replacement.requiredInt("replacementIndex", 0, 511) == index) {
                "Summary replacement order is inconsistent"
            }
            // Only the overlay pass admits -1 for an unbound slot.
            replacement.requiredInt(
                "slotIndex",
                if (allowOverlaySourceFields) -1 else 0,
                Int.MAX_VALUE
            )
            replacement.requiredInt(
                "itemId",
                if (allowOverlaySourceFields) 0 else 1,
                Int.MAX_VALUE
            )
            replacement.requiredInt("originalSkinId", 0, Int.MAX_VALUE)
            val skinId = replacement.requiredInt("newSkinId", 1, Int.MAX_VALUE)
            replacement.requiredInt("statTrackValue", 0, Int.MAX_VALUE)
            replacement.requiredInt("patternSeed", 0, MAX_PATTERN)
            val charm = replacement.requiredInt("charm", 0, Int.MAX_VALUE)
            replacement.requiredInt("quantity", 0, Int.MAX_VALUE)
            replacement.requiredInt(
                "weaponId",
                if (allowOverlaySourceFields) 0 else 1,
                Int.MAX_VALUE
            )
            replacement.requiredInt("collection", 0, Int.MAX_VALUE)
            val rarity = replacement.requiredInt("rarity", 0, MAX_RARITY)
            replacement.requiredSummaryText("weaponName")
            replacement.requiredSummaryText("originalSkinName")
            replacement.requiredSummaryText("skinName")
            // Adds the non-zero slots of the five-slot array, e.g. [12, 0, 0, 7, 0] adds 2
            // stickers.
            calculatedStickers += replacement.requiredFixedDecorationArray("stickers").count { it != 0 }
            calculatedShields += replacement.requiredFixedDecorationArray("shields").count { it != 0 }
            // A charm id of 0 means no charm, and each non-zero id counts once.
            if (charm != 0) calculatedCharms++
            uniqueSkins += skinId
            calculatedRarities[rarity] = (calculatedRarities[rarity] ?: 0) + 1
        }
        // The unique count is taken over `newSkinId` only. Two replacements with skin 9 and one
        // with skin 4 give 2.
        require(uniqueSkins.size == uniqueSkinCount) { "Summary unique skin count is inconsistent" }
        require(
            calculatedStickers == stickerCount
                && calculatedShields == shieldCount
                && calculatedCharms == charmCount
        ) { "Summary decoration counts are inconsistent" }
        val rarityClasses = composition["rarityBreakdown"] as? JsonArray
            ?: invalid("Summary rarity breakdown is malformed")
        require(rarityClasses.size <= MAX_RARITY_CLASSES) { "Too many rarity classes" }
        val compositionRarities = LinkedHashMap<Int, Int>()
        for (element in rarityClasses) {
            val rarity = element as? JsonObject
                ?: invalid("Summary rarity breakdown is malformed")
            rarity.requireKeys("sourceSummary rarity breakdown", setOf("rarity", "count"))
            val key = rarity.requiredInt("rarity", 0, MAX_RARITY)
            val count = rarity.requiredInt("count", 1, MAX_REPLACEMENTS)
            // `put` returns the previous value, so a non-null result means the same rarity
            // appeared twice.
            require(compositionRarities.put(key, count) == null) {
                "Summary rarity class is duplicated"
            }
        }
        // All three rarity sources must agree. For replacements with rarities 3, 3 and 5, both
        // `rarities` {"3":2,"5":1} and the breakdown [{3,2},{5,1}] are required.
        require(calculatedRarities == declaredRarities && calculatedRarities == compositionRarities) {
            "Summary rarity counts are inconsistent"
        }
    }

    /**
     * Reports a mismatch as false rather than throwing, because `runCatching` absorbs every failed
     * `require` and lookup inside.
     */
    private fun matchesPackage(sourceSummary: JsonObject, convertedPackage: JsonObject): Boolean =
        runCatching {
            val game = convertedPackage.requiredObject("game")
            // The package's `game.build` must be the same text as the summary's `gameBuild`.
            require(sourceSummary.requiredString("gameBuild", 1, 32) == game.requiredString("build", 1, 32))
            val packageReplacements = convertedPackage["replacements"] as? JsonArray
                ?: return false
            val composition = sourceSummary.requiredObject("composition")
            val summaryReplacements = composition["replacements"] as? JsonArray
                ?: return false
            require(packageReplacements.size == summaryReplacements.size)
            val uniqueSkins = LinkedHashSet<Int>()
            for (index in packageReplacements.indices) {
                val replacement = packageReplacements[index] as? JsonObject ?: return false
                val summaryReplacement = summaryReplacements[index] as? JsonObject ?: return false
                val source = replacement.requiredObject("source")
                val target = replacement.requiredObject("target")
                require(
                    summaryReplacement.requiredInt("slotIndex", 0, Int.MAX_VALUE)
                        == source.requiredInt("inventorySlotId", 0, Int.MAX_VALUE)
                )
                require(
                    summaryReplacement.requiredInt("itemId", 1, Int.MAX_VALUE)
                        == source.requiredInt("itemId", 1, Int.MAX_VALUE)
                )
                val skinId = target.requiredInt("skinId", 1, Int.MAX_VALUE)
                require(summaryReplacement.requiredInt("newSkinId", 1, Int.MAX_VALUE) == skinId)
                require(
                    summaryReplacement.requiredInt("weaponId", 1, Int.MAX_VALUE)
                        == target.requiredInt("itemId", 1, Int.MAX_VALUE)
                )
                // A missing `statTrack` or `pattern` in the target counts as 0, so a summary value
                // of 0 matches an absent field.
                require(
                    summaryReplacement.requiredInt("statTrackValue", 0, Int.MAX_VALUE)
                        == target.optionalInt("statTrack", 0)
                )
                require(
                    summaryReplacement.requiredInt("patternSeed", 0, MAX_PATTERN)
                        == target.optionalInt("pattern", 0)
                )
                // The target's sparse sticker list is expanded to five slots so that it compares
                // position by position with the summary array.
                require(
                    summaryReplacement.requiredFixedDecorationArray("stickers")
                        == target.portableDecorations("stickers")
                )
                require(summaryReplacement.requiredFixedDecorationArray("shields") == target.portableShields())
                // A missing or non-object charm counts as 0. A charm object must carry an `itemId`
                // of at least 1.
                val charmId = (target["charm"] as? JsonObject)?.requiredInt("itemId", 1, Int.MAX_VALUE) ?: 0
                require(summaryReplacement.requiredInt("charm", 0, Int.MAX_VALUE) == charmId)
                uniqueSkins += skinId
            }
            require(
                composition.requiredInt("uniqueSkinCount", 1, MAX_REPLACEMENTS)
                    == uniqueSkins.size
            )
            true
        }.getOrDefault(false)

    private fun JsonObject.portableDecorations(key: String): List<Int> {
        // Starts from five zeros and fills only the named slots. For example, [{slot:2,itemId:40}]
        // becomes [0,0,40,0,0]. A missing array yields all zeros, and a repeated slot keeps the
        // last entry.
        val values = MutableList(5) { 0 }
        val array = this[key] as? JsonArray ?: return values
        for (element in array) {
            val entry = element as? JsonObject ?: invalid("Portable decoration is malformed")
            values[entry.requiredInt("slot", 0, 4)] =
                entry.requiredInt("itemId", 1, Int.MAX_VALUE)
        }
        return values
    }

    private fun JsonObject.portableShields(): List<Int> {
        // A target may use the single `shield` form or the `shields` array, but not both.
        require(!contains("shield") || !contains("shields"))
        val values = MutableList(5) { 0 }
        (this["shield"] as? JsonObject)?.let {
            // The single-shield form always occupies slot 0.
            values[0] = it.requiredInt("itemId", 1, Int.MAX_VALUE)
        }
        val array = this["shields"] as? JsonArray ?: return values
        for (element in array) {
            val entry = element as? JsonObject ?: invalid("Portable shield is malformed")
            values[entry.requiredInt("slot", 0, 4)] =
                entry.requiredInt("itemId", 1, Int.MAX_VALUE)
        }
        return values
    }

    private fun JsonObject.requiredFixedDecorationArray(key: String): List<Int> {
        val array = this[key] as? JsonArray ?: invalid("Summary $key is malformed")
        // Exactly five values, matching the five slots built by
        // `portableDecorations`/`portableShields`.
        require(array.size == 5) { "Summary $key must contain five values" }
        return array.map { element -> element.exactInt(0, Int.MAX_VALUE) ?: invalid("Summary $key is malformed") }
    }

    /**
     * Allows tab, newline, carriage return, printable ASCII and any char above 0x7F. Other control
     * chars and DEL are rejected.
     */
    private fun JsonObject.requiredSummaryText(key: String): String =
        requiredString(key, 0, MAX_SUMMARY_TEXT_CHARS).also { value ->
            val bounded = value.encodeToByteArray().size <= MAX_SUMMARY_TEXT_BYTES
            val portable = value.all { character ->
                character == '\t' || character == '\n' || character == '\r'
                    || character in ' '..'~' || character.code > 0x7F
            }
            require(bounded && portable) { "Summary $key is malformed" }
        }

    private fun JsonObject.requiredObject(key: String): JsonObject =
        this[key] as? JsonObject
            ?: invalid("Summary field $key must be an object")

    /**
     * Length is measured in UTF-16 chars. Numbers, booleans and `null` fail, because `stringValue`
     * accepts only quoted strings.
     */
    private fun JsonObject.requiredString(key: String, minLength: Int, maxLength: Int): String =
        this[key]?.stringValue()?.also {
            require(it.length in minLength..maxLength) { "Summary field $key has invalid length" }
        } ?: invalid("Summary field $key must be text")

    /**
     * An absent key gives the default, while a present key holding anything but an integer throws
     * instead of falling back.
     */
    private fun JsonObject.optionalInt(key: String, defaultValue: Int): Int =
        this[key]?.let {
            it.exactInt(Int.MIN_VALUE, Int.MAX_VALUE) ?: invalid("Package field $key is malformed")
        } ?: defaultValue

    private fun JsonObject.requiredInt(key: String, minimum: Int, maximum: Int): Int =
        this[key]?.exactInt(minimum, maximum) ?: invalid("Summary field $key is malformed")

    /**
     * Required keys must all be present, and any key outside `required` and `optional` is
     * rejected. Only the first offender is named in the message.
     */
    private fun JsonObject.requireKeys(
        label: String,
        required: Set<String>,
        optional: Set<String> = emptySet()
    ) {
        val missing = required - keys
        require(missing.isEmpty()) { "$label is missing ${missing.first()}" }
        val unexpected = keys - required - optional
        require(unexpected.isEmpty()) { "$label contains unsupported ${unexpected.first()}" }
    }

    private fun JsonElement.stringValue(): String? =
        (this as? JsonPrimitive)?.takeIf { it.isString }?.contentOrNull

    /**
     * Quoted numbers, fractions and out-of-range values yield `null`. The range check happens on
     * the `Long`, so 4294967296 is rejected rather than wrapping through `toInt`.
     */
    private fun JsonElement.exactInt(minimum: Int, maximum: Int): Int? {
        val primitive = this as? JsonPrimitive ?: return null
        if (primitive.isString) return null
        return primitive.longOrNull
            ?.takeIf { it in minimum.toLong()..maximum.toLong() }
            ?.toInt()
    }

    private fun String.requirePattern(pattern: Regex, message: String) {
        require(pattern.matches(this)) { message }
    }

    private fun String.parseCanonicalUnsigned(maximum: Int): Int? {
        // Rejects empty text, more than three chars and leading zeros, so "0" passes but "00" and
        // "007" do not.
        if (isEmpty() || length > 3 || length > 1 && startsWith('0')) return null
        if (!all { it in '0'..'9' }) return null
        return toIntOrNull()?.takeIf { it <= maximum }
    }

    /**
     * Throws the same exception type as `require`, so both kinds of failure reach the same
     * `runCatching` handlers.
     */
    private fun invalid(message: String): Nothing = throw IllegalArgumentException(message)
}
