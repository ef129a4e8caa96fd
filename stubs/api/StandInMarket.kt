/*
 * Stand-in for the app's API server (stubs/api): the market part. Reads Market packages
 * (SkinConfigV2 / ThemePackageV1), derives what listings, facets, suggestions and compositions
 * report about them, and filters, sorts and pages listings for /v1/listings and /v2/listings.
 * Written from the app's callers (data/network, data/market); not the real server.
 */
package stubs.api

import java.security.MessageDigest
import java.time.Instant
import java.util.Base64
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.put

class CatalogSkin(val id: Int, val weaponId: Int, val name: String, val rarity: Int)

/** What a package holds, as the market's filters, facets and compositions see it. */
class PackageFacts(
    val schema: String,
    val type: String,
    val items: List<JsonObject>,
    val skinIds: List<Int>,
    val weaponIds: Set<Int>,
    val rarities: Set<Int>,
    val stickers: Int,
    val charms: Int,
    val shields: Int,
    val statTrack: Boolean,
    val layout: String?,
    val background: Boolean,
    val tabs: Int,
    val palette: List<String>,
) {
    val skinCount get() = items.size
}

class StoredPackage(val bytes: ByteArray, val sha256: String, val signature: String, val urlPath: String, val facts: PackageFacts)

class Media(val id: String, val kind: String, val mimeType: String, val width: Int, val height: Int, val sha256: String, val urlPath: String)

class Listing(
    val id: String,
    val type: String,
    val authorId: String,
    val sourceId: String,
    val publishedAt: Instant,
    var version: Int,
    var title: String,
    var description: String,
    var tags: List<String>,
    var listingClass: String,
    var compatibility: JsonObject,
    var media: List<Media>,
    var pkg: StoredPackage,
    var updatedAt: Instant,
    var views: Int = 0,
    var baseLikes: Int = 0,
    var baseSaves: Int = 0,
    var applications: Int = 0,
)

class Stats(val views: Int, val likes: Int, val saves: Int, val applications: Int)

internal val PACKAGE_ID = Regex("^[A-Za-z0-9][A-Za-z0-9_-]{2,63}$")
internal val COLOR = Regex("^#[0-9A-Fa-f]{8}$")
internal const val STAT_TRACK_OFFSET = 1_000_000

fun sha256Hex(bytes: ByteArray): String =
    MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

fun base64Url(bytes: ByteArray): String = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)

/** Sorted keys at every level: the bytes a projection signature covers. */
fun canonical(element: JsonElement): String = when (element) {
    is JsonObject -> element.keys.sorted().joinToString(",", "{", "}") { JsonPrimitive(it).toString() + ":" + canonical(element.getValue(it)) }
    is JsonArray -> element.joinToString(",", "[", "]") { canonical(it) }
    else -> element.toString()
}

class Catalog(val weapons: Map<Int, String>, val skins: Map<Int, CatalogSkin>) {
    fun baseSkin(id: Int) = if (id in STAT_TRACK_OFFSET until 2 * STAT_TRACK_OFFSET) id - STAT_TRACK_OFFSET else id

    /**
     * Checks a package as the server accepts it for publishing or sharing and returns its facts;
     * each problem is reported under its JSON path below [path].
     */
    fun readPackage(root: JsonElement?, path: String, issues: Issues): PackageFacts? {
        if (root !is JsonObject) return issues.add(path, "type", "Package must be a JSON object").let { null }
        val schemaVersion = (root["schemaVersion"] as? JsonPrimitive)?.intOrNull
        val id = root.string("id")
        if (id == null || !PACKAGE_ID.matches(id)) issues.add("$path.id", "invalid", "Package id is missing or invalid")
        val title = root.string("title")
        if (title == null || title.trim().length !in 1..80) issues.add("$path.title", "invalid", "Package title must be 1 to 80 characters")
        val author = root["author"] as? JsonObject
        if (author == null || author.string("id").orEmpty().let { !PACKAGE_ID.matches(it) } ||
            author.string("displayName").orEmpty().length !in 1..64
        ) issues.add("$path.author", "invalid", "Package author is missing or invalid")
        return when (schemaVersion) {
            2 -> readSkin(root, path, issues)
            1 -> readTheme(root, path, issues)
            else -> issues.add("$path.schemaVersion", "unsupported", "Only SkinConfigV2 and ThemePackageV1 are accepted").let { null }
        }
    }

    private fun readSkin(root: JsonObject, path: String, issues: Issues): PackageFacts? {
        val game = root["game"] as? JsonObject
        if (game?.string("id") != "standoff2") issues.add("$path.game.id", "unsupported", "Package is for another game")
        if (game?.string("build").orEmpty().length !in 3..32) issues.add("$path.game.build", "invalid", "Game build is missing")
        val replacements = root["replacements"] as? JsonArray
        if (replacements == null || replacements.size !in 1..512) {
            issues.add("$path.replacements", "invalid", "A config needs 1 to 512 replacements")
            return null
        }
        val items = mutableListOf<JsonObject>()
        var stickers = 0; var charms = 0; var shields = 0; var statTrack = false
        replacements.forEachIndexed { index, element ->
            val at = "$path.replacements[$index]"
            val replacement = element as? JsonObject
            val source = replacement?.get("source") as? JsonObject
            val target = replacement?.get("target") as? JsonObject
            val weaponId = target?.int("itemId")
            val skinId = target?.int("skinId")
            val sourceItemId = source?.int("itemId")
            if (replacement?.string("replacementId").isNullOrBlank() || source == null || sourceItemId == null || sourceItemId <= 0) {
                issues.add("$at.source", "invalid", "Replacement source is invalid"); return@forEachIndexed
            }
            if (weaponId == null || weaponId !in 1..255 || skinId == null || skinId <= 0) {
                issues.add("$at.target", "invalid", "Replacement target is invalid"); return@forEachIndexed
            }
            val stickerIds = (target["stickers"] as? JsonArray).orEmpty().mapNotNull { (it as? JsonObject)?.int("itemId") }
            val shieldIds = ((target["shields"] as? JsonArray).orEmpty() + listOfNotNull(target["shield"]))
                .mapNotNull { (it as? JsonObject)?.int("itemId") }
            val charmId = (target["charm"] as? JsonObject)?.int("itemId")
            stickers += stickerIds.size; shields += shieldIds.size; if (charmId != null) charms++
            if ((target.int("statTrack") ?: 0) > 0 || skinId != baseSkin(skinId)) statTrack = true
            val skin = skins[baseSkin(skinId)]
            items += buildJsonObject {
                put("replacementId", replacement.string("replacementId"))
                put("replacementIndex", index)
                source.int("inventorySlotId")?.let { put("sourceSlotIndex", it) }
                put("sourceItemId", sourceItemId)
                put("targetItemId", weaponId)
                put("skinId", skinId)
                skin?.let { put("rarity", it.rarity) }
                put("quantity", 1)
                weapons[weaponId]?.let { put("weaponName", it) }
                skin?.let { put("skinName", it.name) }
                put("stickerItemIds", JsonArray(stickerIds.map(::JsonPrimitive)))
                charmId?.let { put("charmItemId", it) }
                shieldIds.firstOrNull()?.let { put("shieldItemId", it) }
                put("shieldItemIds", JsonArray(shieldIds.map(::JsonPrimitive)))
            }
        }
        if (issues.any()) return null
        val skinIds = items.map { it.int("skinId")!! }
        return PackageFacts(
            schema = "SkinConfigV2", type = "skin", items = items, skinIds = skinIds,
            weaponIds = items.map { it.int("targetItemId")!! }.toSet(),
            rarities = items.mapNotNull { it.int("rarity") }.toSet(),
            stickers = stickers, charms = charms, shields = shields, statTrack = statTrack,
            layout = null, background = false, tabs = 0, palette = emptyList(),
        )
    }

    private fun readTheme(root: JsonObject, path: String, issues: Issues): PackageFacts? {
        val palette = root["palette"] as? JsonObject
        val colors = listOf("background", "surface", "surfaceRaised", "text", "textMuted", "accent", "warning", "danger", "border")
            .map { name -> palette?.string(name)?.takeIf(COLOR::matches).also { if (it == null) issues.add("$path.palette.$name", "invalid", "Colour must be #RRGGBBAA") } }
        val layout = (root["layout"] as? JsonObject)?.string("navigation")
        if (layout !in setOf("top", "left", "compact")) issues.add("$path.layout.navigation", "invalid", "Navigation must be top, left or compact")
        if (root["effects"] !is JsonObject) issues.add("$path.effects", "invalid", "Theme effects are missing")
        if (root["rarityColors"] !is JsonObject) issues.add("$path.rarityColors", "invalid", "Rarity colours are missing")
        val tabs = (root["tabImages"] as? JsonArray)?.size ?: 0
        if (tabs > 8) issues.add("$path.tabImages", "too_many", "A theme holds at most 8 tab images")
        if (issues.any()) return null
        return PackageFacts(
            schema = "ThemePackageV1", type = "theme", items = emptyList(), skinIds = emptyList(), weaponIds = emptySet(),
            rarities = emptySet(), stickers = 0, charms = 0, shields = 0, statTrack = false,
            layout = layout, background = root["background"] is JsonObject, tabs = tabs, palette = colors.filterNotNull(),
        )
    }
}

/** The filters of /v2/listings (and the few that /v1/listings knows), read and checked from the query. */
class MarketFilter(private val query: Query, private val issues: Issues) {
    val q = query.one("q")?.trim()?.takeIf(String::isNotEmpty)?.take(80)?.lowercase()
    val type = enumOf("type", setOf("skin", "theme"))
    val listingClass = enumOf("class", setOf("auto", "budget", "medium", "expensive"))
    val skinMin = intOf("skinMin", 1..512)
    val skinMax = intOf("skinMax", 1..512)
    val rarities = intList("rarities", 1..7)
    val rarityMode = enumOf("rarityMode", MODES) ?: "any"
    val presence = listOf("stickers", "charms", "shields", "statTrack").associateWith { enumOf(it, PRESENCE) ?: "any" }
    val weaponIds = intList("weaponIds", 1..Int.MAX_VALUE)
    val skinIds = intList("skinIds", 1..Int.MAX_VALUE)
    val itemMode = enumOf("itemMode", MODES) ?: "any"
    val tags = query.one("tags").orEmpty().split(',').map { it.trim().lowercase() }.filter(String::isNotEmpty).distinct()
    val tagMode = enumOf("tagMode", MODES) ?: "all"
    val layouts = query.one("layouts").orEmpty().split(',').filter(String::isNotEmpty).toSet()
        .also { values -> if (values.any { it !in setOf("top", "left", "compact") }) issues.add("layouts", "invalid", "Unknown layout") }
    val background = enumOf("background", PRESENCE) ?: "any"
    val tabsMin = intOf("tabsMin", 0..8)
    val tabsMax = intOf("tabsMax", 0..8)

    private fun enumOf(name: String, values: Set<String>): String? =
        query.one(name)?.takeIf(String::isNotEmpty)?.also { if (it !in values) issues.add(name, "invalid", "Unknown $name value") }

    private fun intOf(name: String, range: IntRange): Int? = query.one(name)?.takeIf(String::isNotEmpty)?.let { raw ->
        raw.toIntOrNull()?.takeIf { it in range } ?: issues.add(name, "invalid", "$name must be in ${range.first}..${range.last}").let { null }
    }

    private fun intList(name: String, range: IntRange): Set<Int> = query.one(name).orEmpty().split(',').filter(String::isNotEmpty)
        .mapNotNull { raw -> raw.toIntOrNull()?.takeIf { it in range } ?: issues.add(name, "invalid", "Invalid $name entry").let { null } }.toSet()

    fun matches(listing: Listing, authorName: String, catalog: Catalog): Boolean {
        val facts = listing.pkg.facts
        if (type != null && listing.type != type) return false
        if (listingClass != null && listing.listingClass != listingClass) return false
        if (q != null && listOf(listing.title, listing.description, authorName).none { it.lowercase().contains(q) } &&
            listing.tags.none { it.lowercase().contains(q) }
        ) return false
        if (tags.isNotEmpty()) {
            val own = listing.tags.map(String::lowercase).toSet()
            if (if (tagMode == "all") !own.containsAll(tags) else tags.none(own::contains)) return false
        }
        // The skin-only filters leave themes out as soon as one is set, and the theme-only ones skins.
        val skinFilters = skinMin != null || skinMax != null || rarities.isNotEmpty() || weaponIds.isNotEmpty() ||
            skinIds.isNotEmpty() || presence.values.any { it != "any" }
        val themeFilters = layouts.isNotEmpty() || background != "any" || tabsMin != null || tabsMax != null
        if (skinFilters && listing.type != "skin" || themeFilters && listing.type != "theme") return false
        if (skinMin != null && facts.skinCount < skinMin || skinMax != null && facts.skinCount > skinMax) return false
        if (rarities.isNotEmpty() && !selected(rarities, facts.rarities, rarityMode)) return false
        val baseSkins = facts.skinIds.map(catalog::baseSkin).toSet()
        if (weaponIds.isNotEmpty() && !selected(weaponIds, facts.weaponIds, itemMode)) return false
        if (skinIds.isNotEmpty() && !selected(skinIds.map(catalog::baseSkin).toSet(), baseSkins, itemMode)) return false
        val has = mapOf("stickers" to (facts.stickers > 0), "charms" to (facts.charms > 0), "shields" to (facts.shields > 0), "statTrack" to facts.statTrack)
        if (presence.any { (key, mode) -> mode != "any" && has.getValue(key) != (mode == "with") }) return false
        if (layouts.isNotEmpty() && facts.layout !in layouts) return false
        if (background != "any" && facts.background != (background == "with")) return false
        if (tabsMin != null && facts.tabs < tabsMin || tabsMax != null && facts.tabs > tabsMax) return false
        return true
    }

    private fun selected(wanted: Set<Int>, own: Set<Int>, mode: String) = if (mode == "all") own.containsAll(wanted) else wanted.any(own::contains)

    companion object {
        val MODES = setOf("any", "all")
        val PRESENCE = setOf("any", "with", "without")
        val SORTS = setOf("recommended", "new", "popular", "applied", "saved", "liked", "skinsAsc", "skinsDesc")

        fun comparator(sort: String, stats: (Listing) -> Stats): Comparator<Listing> {
            val newest = compareByDescending<Listing> { it.publishedAt }.thenBy { it.id }
            fun by(key: (Listing) -> Int) = compareByDescending<Listing>(key).then(newest)
            return when (sort) {
                "new" -> newest
                "popular" -> by { stats(it).let { s -> s.likes + s.saves } }
                "applied" -> by { stats(it).applications }
                "saved" -> by { stats(it).saves }
                "liked" -> by { stats(it).likes }
                "skinsAsc" -> compareBy<Listing> { it.pkg.facts.skinCount }.then(newest)
                "skinsDesc" -> by { it.pkg.facts.skinCount }
                else -> by { stats(it).let { s -> s.likes * 3 + s.saves * 2 + s.applications + s.views / 10 } }
            }
        }

        /** Facets over the listings a filter leaves. */
        fun facets(listings: List<Listing>): JsonObject {
            val skins = listings.filter { it.type == "skin" }.map { it.pkg.facts }
            val themes = listings.filter { it.type == "theme" }.map { it.pkg.facts }
            fun buckets(values: List<Int>, ranges: List<IntRange>) = buildJsonArray {
                ranges.forEach { range -> add(buildJsonObject { put("min", range.first); put("max", range.last); put("count", values.count { it in range }) }) }
            }
            fun presence(with: Int, total: Int) = buildJsonObject { put("with", with); put("without", total - with) }
            return buildJsonObject {
                put("skinCount", buildJsonObject {
                    put("min", skins.minOfOrNull { it.skinCount } ?: 1)
                    put("max", skins.maxOfOrNull { it.skinCount } ?: 512)
                    put("buckets", buckets(skins.map { it.skinCount }, listOf(1..4, 5..16, 17..64, 65..512)))
                })
                put("rarities", buildJsonArray {
                    (1..7).forEach { rarity ->
                        val count = skins.count { rarity in it.rarities }
                        if (count > 0) add(buildJsonObject { put("rarity", rarity); put("count", count) })
                    }
                })
                put("presence", buildJsonObject {
                    put("stickers", presence(skins.count { it.stickers > 0 }, skins.size))
                    put("charms", presence(skins.count { it.charms > 0 }, skins.size))
                    put("shields", presence(skins.count { it.shields > 0 }, skins.size))
                    put("statTrack", presence(skins.count { it.statTrack }, skins.size))
                })
                put("themes", buildJsonObject {
                    put("layouts", buildJsonArray {
                        themes.groupingBy { it.layout.orEmpty() }.eachCount().toSortedMap().forEach { (layout, count) ->
                            add(buildJsonObject { put("layout", layout); put("count", count) })
                        }
                    })
                    put("background", presence(themes.count { it.background }, themes.size))
                    put("tabs", buckets(themes.map { it.tabs }, listOf(0..0, 1..4, 5..8)))
                })
            }
        }
    }
}

internal fun JsonObject.string(key: String): String? = (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.contentOrNull

internal fun JsonObject.int(key: String): Int? = (this[key] as? JsonPrimitive)?.takeIf { !it.isString }?.intOrNull

internal fun JsonObject.bool(key: String): Boolean? =
    (this[key] as? JsonPrimitive)?.takeIf { !it.isString && it !is JsonNull }?.contentOrNull?.toBooleanStrictOrNull()
