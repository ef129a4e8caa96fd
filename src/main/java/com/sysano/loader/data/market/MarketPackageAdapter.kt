/*
 * Turns a market package, or a privately redeemed one, into the JSON object the app installs,
 * checking each field it copies and throwing on anything missing or out of range. adapt parses the
 * verified bytes once and dispatches on the listing type to adaptSkin or adaptTheme. Those read
 * the source through the small JsonObject helpers at the bottom, build a new object, and pass it
 * to result for a size check and a SHA-256 digest. Themes also resolve their images against the
 * listing's cover and gallery media and return them as download assets. adaptPrivate wraps a
 * redeemed package in a synthetic listing and reuses adapt, while withoutOptionalMedia rewrites an
 * already adapted theme with its images removed.
 */
package com.sysano.loader.data.market

import com.sysano.loader.data.network.ListingAuthor
import com.sysano.loader.data.network.ListingMedia
import com.sysano.loader.data.network.ListingMediaSet
import com.sysano.loader.data.network.MarketListing
import com.sysano.loader.data.network.RedeemedPrivatePackage
import java.security.MessageDigest
import java.time.Instant
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.double
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * Holds no state besides the injected Json instance, which is used only for parsing; output
 * objects are built with buildJsonObject and serialized with toString.
 */
class MarketPackageAdapter(
    private val json: Json
) {
    /**
     * Failures are thrown, not returned: require gives IllegalArgumentException, the error() calls
     * in the helpers give IllegalStateException, and timestamp and number conversions can throw
     * their own parse exceptions.
     */
    fun adapt(listing: MarketListing, verifiedBytes: ByteArray): AdaptedMarketPackage {
        // The listing id passes only the SAFE_ID regex here, so it may be up to 96 characters,
        // unlike ids read through safeId, which stop at 64; it is later embedded in the installed
        // id and in asset file names.
        require(SAFE_ID.matches(listing.id)) { "Некорректный ID публикации" }
        // Any decode or parse failure, including a top-level value that is not an object, is
        // reported as one IllegalArgumentException with a fixed message.
        val root = runCatching {
            json.parseToJsonElement(verifiedBytes.decodeToString()).jsonObject
        }.getOrElse { throw IllegalArgumentException("Пакет содержит некорректный JSON") }
        return when (listing.type) {
            "skin" -> adaptSkin(listing, root)
            "theme" -> adaptTheme(listing, root)
            else -> throw IllegalArgumentException("Неизвестный тип пакета Market")
        }
    }

    /**
     * Skins and themes without assets come back as the same instance. Otherwise the result keeps
     * the packageId, gets a new digest over the rewritten bytes, and has an empty asset list
     * because result is called without assets.
     */
    fun withoutOptionalMedia(source: AdaptedMarketPackage): AdaptedMarketPackage {
        if (source.kind != "theme" || source.assets.isEmpty()) return source
        // source.bytes was produced by result, so it normally holds an object with an appearance
        // object; objectValue still throws if it does not.
        val root = json.parseToJsonElement(source.bytes.decodeToString()).jsonObject
        val appearance = root.objectValue("appearance")
        // Replace the background with a disabled one and drop all tab images.
        val background = buildJsonObject {
            put("assetFile", JsonPrimitive(""))
            put("enabled", JsonPrimitive(false))
            put("effect", JsonPrimitive(0))
            put("mime", JsonPrimitive(""))
            put("sha256", JsonPrimitive(""))
        }
        // Map plus a pair replaces only the background key, so shadow, palette, layout and the
        // other appearance entries stay as adapted.
        val cleanAppearance = JsonObject(appearance + ("background" to background))
        // Both keys are overridden in one map plus, leaving id, name, author and the timestamps
        // untouched.
        val cleanRoot = JsonObject(
            root + mapOf(
                "appearance" to cleanAppearance,
                "tabImages" to JsonArray(emptyList())
            )
        )
        // Applies the same 524288-byte limit as adaptTheme.
        return result(source.packageId, source.kind, cleanRoot, 512 * 1024)
    }

    /**
     * The schema name picks the kind, and a synthetic listing is built so that adapt runs the same
     * validation as for market packages. The installed id is then changed from market- to private-
     * plus the package id. Errors from the schema check, the media guard or adapt propagate
     * unchanged.
     */
    fun adaptPrivate(value: RedeemedPrivatePackage): AdaptedMarketPackage {
        // Same wrapping as in adapt, with its own message.
        val root = runCatching {
            json.parseToJsonElement(value.bytes.decodeToString()).jsonObject
        }.getOrElse { throw IllegalArgumentException("Личный пакет содержит некорректный JSON") }
        // packageSchema decides the kind; adapt then still requires the matching schemaVersion
        // inside the JSON.
        val kind = when (value.packageSchema) {
            "SkinConfigV2" -> "skin"
            "ThemePackageV1" -> "theme"
            else -> throw IllegalArgumentException("Неизвестный формат личного пакета")
        }
        // Private themes cannot carry media, since there is no signed listing to fetch it from.
        if (kind == "theme") {
            // tabImages counts only when it is a non-empty array; an empty array passes this
            // guard, and any other value is left to adaptTheme, which calls jsonArray on it.
            val hasImages = root["tabImages"]?.let { it is JsonArray && it.isNotEmpty() } == true
            // A background key with any value, JSON null included, makes this throw the dedicated
            // exception.
            if (hasImages || root["background"] != null) {
                throw PrivatePackageMediaUnavailableException()
            }
        }
        // The adapters read only id, type, media and, for themes, publishedAt and updatedAt from a
        // listing. Private themes therefore get PRIVATE_TIMESTAMP as both timestamps, while skins
        // keep the createdAt and updatedAt from their own JSON.
        val listing = MarketListing(
            schemaVersion = 1,
            id = value.packageId,
            version = 1,
            type = kind,
            title = root.text("title", 1, 80),
            description = root["description"]?.jsonPrimitive
                ?.contentOrNull
                .orEmpty()
                .take(1200),
            author = ListingAuthor(
                id = "private_share",
                displayName = "Private share"
            ),
            media = ListingMediaSet(),
            analysis = JsonObject(emptyMap()),
            publishedAt = PRIVATE_TIMESTAMP,
            updatedAt = PRIVATE_TIMESTAMP
        )
        // value.packageId becomes listing.id, so adapt enforces SAFE_ID on it; the bytes are
        // parsed a second time inside adapt.
        val adapted = adapt(listing, value.bytes)
        val installedId = "private-${value.packageId}"
        // The adapted bytes are re-parsed so that id can be overwritten; plus on an existing key
        // keeps its position, so the key order does not change.
        val body = json.parseToJsonElement(adapted.bytes.decodeToString()).jsonObject
        // result runs again because private-<id> is one character longer than market-<id>, and the
        // digest must cover the new bytes. The limits match the ones adapt already applied per
        // kind.
        return result(
            packageId = installedId,
            kind = adapted.kind,
            value = JsonObject(body + ("id" to JsonPrimitive(installedId))),
            maximum = if (adapted.kind == "skin") 2 * 1024 * 1024 else 512 * 1024
        )
    }

    /**
     * Each source replacement becomes a flat record holding the inventory slot, the target weapon
     * and skin, the pattern, the StatTrack value, five-position sticker and shield arrays, and a
     * charm. One usedSlots set spans the whole config, so an inventory slot id may be claimed once
     * across all replacements, stickers, shields and charms. For example, slot 12 used by
     * replacement A and again by a sticker of replacement B fails.
     */
    private fun adaptSkin(
        listing: MarketListing,
        root: JsonObject
    ): AdaptedMarketPackage {
        // root.int throws on a missing or non-integer schemaVersion, so only an integer equal to 2
        // passes.
        require(root.int("schemaVersion") == 2) { "Ожидался SkinConfigV2" }
        root.safeId("id")
        val title = root.text("title", 1, 80)
        // timestamp returns the original string once Instant.parse accepts it, so the installed
        // createdAt and updatedAt keep the package's exact text.
        val createdAt = root.timestamp("createdAt")
        val updatedAt = root.timestamp("updatedAt")
        val game = root.objectValue("game")
        // The game id must equal one fixed value; text first limits it to 1..32 characters with no
        // control characters.
        require(game.text("id", 1, 32) == "standoff2") {
            "Пакет предназначен для другой игры"
        }
        val gameBuild = game.text("build", 3, 32)
        val author = root.objectValue("author")
        val authorId = author.safeId("id")
        val authorName = author.text("displayName", 1, 64)
        val sourceReplacements = root.arrayValue("replacements")
        // An empty replacements array is rejected, as is one longer than 512.
        require(sourceReplacements.size in 1..512) {
            "В конфиге должно быть от 1 до 512 замен"
        }
        val usedSlots = mutableSetOf<Int>()
        val replacements = sourceReplacements.map { element ->
            val replacement = element.jsonObject
            replacement.safeId("replacementId")
            val source = replacement.objectValue("source")
            val slotId = source.nonNegativeInt("inventorySlotId")
            val sourceItemId = source.positiveInt("itemId")
            // Only the two listed source types are accepted; the type itself is not written to the
            // output record.
            require(source.text("type", 4, 16) in setOf("weapon", "skin")) {
                "Overlay поддерживает замену только оружия и скинов"
            }
            // && short-circuits, so a slot above 9999 fails without being recorded; otherwise add
            // returns false for a slot already taken in this or any earlier replacement.
            require(slotId <= 9999 && usedSlots.add(slotId)) {
                "Слот инвентаря повторяется или не поддерживается"
            }
            val target = replacement.objectValue("target")
            val weaponId = target.positiveInt("itemId")
            val skinId = target.positiveInt("skinId")
            // Target item ids above 255 are refused; skinId only has to be positive.
            require(weaponId <= 255) {
                "ID оружия не поддерживается текущим SysaNo"
            }
            // Missing statTrack and pattern default to 0; present values must be non-negative, and
            // pattern at most 1000000.
            val statTrack = target.optionalNonNegativeInt("statTrack") ?: 0
            val pattern = target.optionalNonNegativeInt("pattern") ?: 0
            require(pattern <= 1_000_000) { "Некорректный pattern seed" }
            // Stickers land in five fixed positions by their slot field, and unused positions stay
            // 0: a single sticker with slot 2 and itemId 77 yields [0, 0, 77, 0, 0].
            val stickers = MutableList(5) { 0 }
            target["stickers"]?.jsonArray?.let { values ->
                require(values.size <= 5) {
                    "Поддерживается не более пяти обычных стикеров"
                }
                val seen = mutableSetOf<Int>()
                values.forEach { value ->
                    val sticker = value.jsonObject
                    val index = sticker.nonNegativeInt("slot")
                    val stickerSlotId = sticker.nonNegativeInt("inventorySlotId")
                    // The checks run in order and stop at the first failure: the position range, a
                    // repeated position within this target, then the inventory slot in the shared
                    // set. Sticker inventory slots have no 9999 cap.
                    require(
                        index in 0 until 5 &&
                            seen.add(index) &&
                            usedSlots.add(stickerSlotId)
                    ) { "Некорректный или повторяющийся слот стикера" }
                    stickers[index] = sticker.positiveInt("itemId")
                }
            }
            val shields = MutableList(5) { 0 }
            val legacyShield = target["shield"]?.jsonObject
            val slottedShields = target["shields"]?.jsonArray
            // A target may use either the single legacy shield object or the slotted shields
            // array, not both; the legacy form always fills position 0.
            require(legacyShield == null || slottedShields == null) {
                "Пакет одновременно содержит legacy и slotted съёмные стикеры"
            }
            legacyShield?.let { shield ->
                val slotId = shield.nonNegativeInt("inventorySlotId")
                require(usedSlots.add(slotId)) { "Повторяющийся слот съёмного стикера" }
                shields[0] = shield.positiveInt("itemId")
            }
            slottedShields?.let { values ->
                require(values.size <= 5) {
                    "Поддерживается не более пяти съёмных стикеров"
                }
                val seen = mutableSetOf<Int>()
                values.forEach { value ->
                    val shield = value.jsonObject
                    val index = shield.nonNegativeInt("slot")
                    val slotId = shield.nonNegativeInt("inventorySlotId")
                    require(
                        index in 0 until 5 &&
                            seen.add(index) &&
                            usedSlots.add(slotId)
                    ) { "Некорректный или повторяющийся слот съёмного стикера" }
                    shields[index] = shield.positiveInt("itemId")
                }
            }
            // charm is 0 when absent; when present, its inventory slot joins the shared set and
            // its itemId must be positive.
            val charm = target["charm"]?.jsonObject?.let { obtainedCharm ->
                val slotId = obtainedCharm.nonNegativeInt("inventorySlotId")
                require(usedSlots.add(slotId)) { "Повторяющийся слот брелока" }
                obtainedCharm.positiveInt("itemId")
            } ?: 0
            // Fields not taken from the package, such as collection, quantity, rarity and
            // originalSkinId, are written as 0, and names are generated from ids: weaponId 7 gives
            // weaponName "Item 7".
            buildJsonObject {
                put("charm", charm)
                put("collection", 0)
                put("itemId", sourceItemId)
                put("newSkinId", skinId)
                put("originalSkinId", 0)
                put("originalSkinName", "Inventory item $sourceItemId")
                put("patternSeed", pattern)
                put("quantity", 0)
                put("rarity", 0)
                put("shields", JsonArray(shields.map { JsonPrimitive(it) }))
                put("skinName", "Skin $skinId")
                put("slotIndex", slotId)
                put("statTrackValue", statTrack)
                put("stickers", JsonArray(stickers.map { JsonPrimitive(it) }))
                put("weaponId", weaponId)
                put("weaponName", "Item $weaponId")
            }
        }
        // The installed id comes from the verified listing, not from the package's own id field,
        // and is also what result returns as packageId.
        val installedId = "market-${listing.id}"
        val installed = buildJsonObject {
            put("author", buildJsonObject {
                put("displayName", authorName)
                put("id", authorId)
            })
            put("createdAt", createdAt)
            put("gameBuild", gameBuild)
            put("id", installedId)
            put("kind", "skinConfig")
            put("name", title)
            put("replacements", JsonArray(replacements))
            put("schemaVersion", 2)
            put("updatedAt", updatedAt)
            put("visualGold", 0)
            put("visualSilver", 0)
        }
        // Skins are limited to 2097152 bytes and carry no assets.
        return result(installedId, "skin", installed, 2 * 1024 * 1024)
    }

    /**
     * Palette, layout, effects and rarity colors are read with range checks and defaults, and the
     * shadow and corner glow sub-configs are assembled. Tab images and the background are resolved
     * against the listing's cover and gallery media. Each resolved image produces a
     * BridgePackageAsset whose file name the JSON refers to. createdAt and updatedAt come from the
     * listing, not from the package.
     */
    private fun adaptTheme(
        listing: MarketListing,
        root: JsonObject
    ): AdaptedMarketPackage {
        require(root.int("schemaVersion") == 1) { "Ожидался ThemePackageV1" }
        root.safeId("id")
        val title = root.text("title", 1, 80)
        // The listing timestamps must parse as ISO-8601 instants because they are written
        // unchanged as createdAt and updatedAt.
        Instant.parse(listing.publishedAt)
        Instant.parse(listing.updatedAt)
        val author = root.objectValue("author")
        val authorId = author.safeId("id")
        val authorName = author.text("displayName", 1, 64)
        val palette = root.objectValue("palette")
        val colorNames = listOf(
            "background",
            "surface",
            "surfaceRaised",
            "text",
            "textMuted",
            "accent",
            "warning",
            "danger",
            "border"
        )
        // associateWith keeps the colorNames order, which is the order the palette is written in
        // below; each of the nine colors is required.
        val colors = colorNames.associateWith { palette.color(it) }
        val layout = root.objectValue("layout")
        // The text length bounds are only a first filter; the set check decides which values are
        // valid.
        val navigation = layout.text("navigation", 3, 16)
        require(navigation in setOf("top", "left", "compact")) { "Некорректное расположение меню" }
        val densityName = layout.text("density", 7, 16)
        require(densityName in setOf("comfortable", "compact")) { "Некорректная плотность темы" }
        // cornerRadius accepts up to 28, but the installed outerRounding is capped at 24; the
        // uncapped value still drives the innerRounding default.
        val outerRounding = layout.number("cornerRadius", 0.0, 28.0)
        layout.number("panelGap", 4.0, 32.0)
        // Compact density defaults to 0.88 and comfortable to 1.0; the button, inventory card and
        // replacement card scales fall back to this value. menuScale defaults to 0.9 only with
        // compact navigation.
        val density = layout.optionalNumber("densityScale", 0.8, 1.3)
            ?: if (densityName == "compact") 0.88 else 1.0
        val menuScale = layout.optionalNumber("menuScale", 0.7, 1.5)
            ?: if (navigation == "compact") 0.9 else 1.0
        val buttonScale = layout.optionalNumber("buttonScale", 0.75, 1.4)
            ?: density
        val inventoryScale = layout.optionalNumber("inventoryCardScale", 0.75, 1.4)
            ?: density
        val replacementScale = layout.optionalNumber("replacementCardScale", 0.75, 1.4)
            ?: density
        val replacementGridScale = layout.optionalNumber("replacementGridScale", 0.0, 1.0) ?: 1.0
        // The default is 0.65 of the uncapped outer radius, capped at 16: cornerRadius 20 gives
        // 13.0, and cornerRadius 28 gives 18.2, reduced to 16.0.
        val innerRounding = layout.optionalNumber("innerCornerRadius", 0.0, 16.0)
            ?: (0.65 * outerRounding).coerceAtMost(16.0)
        // replacementLayout skips text(), so only the set check limits it. It defaults to grid
        // with compact navigation and to list otherwise, and is written as 1 for grid and 0 for
        // list.
        val replacementLayout = layout["replacementLayout"]?.jsonPrimitive
            ?.contentOrNull ?: if (navigation == "compact") "grid" else "list"
        require(replacementLayout in setOf("list", "grid")) {
            "Некорректный вид списка замен"
        }
        val effects = root.objectValue("effects")
        // These five numbers are required even when the shadow or corner glow objects are present,
        // because those fall back to them.
        val windowOpacity = effects.number("windowOpacity", 0.0, 1.0)
        val panelOpacity = effects.number("panelOpacity", 0.0, 1.0)
        val shadowIntensity = effects.number("shadowOpacity", 0.0, 0.8)
        val cornerGlowIntensity = effects.number("glowIntensity", 0.0, 1.0)
        val blurStrength = effects.number("blurStrength", 0.0, 32.0)
        // Once a photo object exists, all four of its numbers are required; the literal defaults
        // apply only when it is absent. photoOpacity is a var because the background's opacity may
        // replace its default.
        val photoSettings = effects["photo"]?.jsonObject
        var photoOpacity = photoSettings?.number("opacity", 0.0, 1.0) ?: 0.70
        val photoBrightness = photoSettings?.number("brightness", 0.5, 1.5) ?: 1.0
        val photoToneBias = photoSettings?.number("toneBias", -1.0, 1.0) ?: 0.0
        val surfaceContrast = photoSettings?.number("surfaceContrast", 0.0, 1.0) ?: 0.60
        // The tone must be auto, dark or light, mapped to 0, 1 or 2; any other 4- or 5-character
        // string reaches error().
        val photoTone = when (photoSettings?.text("tone", 4, 5) ?: "auto") {
            "auto" -> 0
            "dark" -> 1
            "light" -> 2
            else -> error("Некорректный тон фона")
        }
        // Without a shadow object, every field falls back: enumIndex on null returns its fallback,
        // and the rest use the palette background, shadowOpacity > 0, shadowOpacity, 1.0 and
        // blurStrength. With the object present, customColor, intensity, speed and spread must all
        // exist, since color and number throw on a missing key; enabled and the enum keys stay
        // optional.
        val shadow = effects["shadow"]?.jsonObject
        val shadowConfig = buildJsonObject {
            put("animation", shadow.enumIndex("animation", listOf("none", "pulse", "orbit"), 0))
            put("colorSource", shadow.enumIndex(
                key = "colorSource",
                values = listOf("auto", "accent", "custom"),
                fallback = 0
            ))
            put("customColor", (shadow?.color("customColor") ?: colors.getValue("background")).json)
            put("enabled", shadow?.get("enabled")?.jsonPrimitive?.boolean ?: (shadowIntensity > 0.0))
            put("intensity", shadow?.number("intensity", 0.0, 1.0) ?: shadowIntensity)
            put("speed", shadow?.number("speed", 0.2, 3.0) ?: 1.0)
            put("spread", shadow?.number("spread", 0.0, 40.0) ?: blurStrength)
            put("style", shadow.enumIndex("style", listOf("soft", "glow"), 0))
        }
        // Follows the shadow pattern, with accent as the default color source and topRight as the
        // default position, both index 1. Without the object, intensity is half of glowIntensity,
        // so 0.6 gives 0.3, within the 0..0.5 range allowed for an explicit value.
        val cornerGlow = effects["cornerGlow"]?.jsonObject
        val cornerGlowConfig = buildJsonObject {
            put("animation", cornerGlow.enumIndex("animation", listOf("none", "pulse"), 0))
            put("colorSource", cornerGlow.enumIndex(
                key = "colorSource",
                values = listOf("auto", "accent", "custom"),
                fallback = 1
            ))
            put("customColor", (cornerGlow?.color("customColor") ?: colors.getValue("accent")).json)
            put("enabled", cornerGlow?.get("enabled")?.jsonPrimitive?.boolean ?: (cornerGlowIntensity > 0.0))
            put("intensity", cornerGlow?.number("intensity", 0.0, 0.5)
                ?: (0.5 * cornerGlowIntensity))
            put("position", cornerGlow.enumIndex(
                key = "position",
                values = listOf("topLeft", "topRight", "bottomLeft", "bottomRight"),
                fallback = 1
            ))
            put("size", cornerGlow?.number("size", 60.0, 240.0) ?: 150.0)
            put("speed", cornerGlow?.number("speed", 0.2, 3.0) ?: 1.0)
        }
        // Cover and gallery entries are grouped by id; singleOrNull below turns an id listed twice
        // into the same error as an unknown id.
        val assetMetadata = listing.media.let { media ->
            (listOfNotNull(media.cover) + media.gallery).groupBy { it.id }
        }
        val assets = mutableListOf<BridgePackageAsset>()
        // File names use the array index, so the third image of listing abc becomes
        // market-abc-tab-2 plus the extension; assets are appended in array order, before the
        // background.
        val tabImages = root["tabImages"]?.jsonArray?.mapIndexed { index, element ->
            val image = element.jsonObject
            val tab = image.safeId("tabId")
            val assetId = image.safeId("assetId")
            val metadata = assetMetadata[assetId]?.singleOrNull()
                ?: error("Изображение вкладки отсутствует в подписанной публикации")
            val extension = extension(metadata.mimeType)
            validateMedia(metadata)
            val fileName = "market-${listing.id}-tab-$index$extension"
            assets += BridgePackageAsset(
                downloadUrl = metadata.url,
                sha256 = metadata.sha256,
                mimeType = metadata.mimeType,
                fileName = fileName
            )
            buildJsonObject {
                put("assetFile", fileName)
                put("mime", metadata.mimeType)
                put("sha256", metadata.sha256)
                put("tabId", tab)
            }
        }.orEmpty()
        // At most 8 tab images; since this runs after mapping, an invalid entry fails earlier with
        // its own error.
        require(tabImages.size <= 8) {
            "Тема содержит слишком много изображений вкладок"
        }
        val backgroundObject = root["background"]?.jsonObject
        // These stay empty when there is no background object, and backgroundEnabled then defaults
        // to false unless effects sets it.
        var backgroundFile = ""
        var backgroundMime = ""
        var backgroundSha = ""
        backgroundObject?.let { source ->
            val assetId = source.safeId("assetId")
            // The mimeType must be 9..16 characters and the sha256 exactly 64, before both are
            // compared with the listing metadata.
            backgroundMime = source.text("mimeType", 9, 16)
            backgroundSha = source.text("sha256", 64, 64)
            require(source.text("fit", 5, 7) == "cover") {
                "SysaNo поддерживает фон темы только в режиме cover"
            }
            // Background opacity is always validated, but only used when no photo settings are given.
            source["opacity"]?.jsonPrimitive?.double?.let { opacity ->
                require(opacity in 0.0..1.0)
                if (photoSettings == null) {
                    photoOpacity = opacity
                }
            }
            val metadata = assetMetadata[assetId]?.singleOrNull()
                ?: error("Фон темы отсутствует в подписанной публикации")
            validateMedia(metadata)
            // The declared mimeType and sha256 must equal the listing's metadata for the same
            // asset id exactly.
            require(
                metadata.mimeType == backgroundMime &&
                    metadata.sha256 == backgroundSha
            ) { "Метаданные фона темы не совпадают" }
            // The file name is market-<listing id>-background plus the extension for the verified
            // mime type.
            val fileName = "market-${listing.id}-background${extension(metadata.mimeType)}"
            backgroundFile = fileName
            assets += BridgePackageAsset(
                downloadUrl = metadata.url,
                sha256 = metadata.sha256,
                mimeType = metadata.mimeType,
                fileName = fileName
            )
        }
        // Nine colors in a fixed order: common through arcane are required, while none, nameless
        // and statTrack fall back to the palette border, textMuted and warning colors.
        val rarityColors = root.objectValue("rarityColors")
        val rarityColorValues = listOf(
            rarityColors.optionalColor("none") ?: colors.getValue("border"),
            rarityColors.color("common"),
            rarityColors.color("uncommon"),
            rarityColors.color("rare"),
            rarityColors.color("epic"),
            rarityColors.color("legendary"),
            rarityColors.color("arcane"),
            rarityColors.optionalColor("nameless") ?: colors.getValue("textMuted"),
            rarityColors.optionalColor("statTrack") ?: colors.getValue("warning")
        )
        // An explicit backgroundEnabled wins over the default derived from whether a background
        // file was set.
        val backgroundEnabled = effects["backgroundEnabled"]?.jsonPrimitive?.boolean
            ?: backgroundFile.isNotEmpty()
        // An absent or JSON null backgroundEffect means none; the names map to 0..3 in the order
        // listed.
        val backgroundEffect = (effects["backgroundEffect"]?.jsonPrimitive?.contentOrNull ?: "none").let { value ->
            when (value) {
                "none" -> 0
                "snow" -> 1
                "space" -> 2
                "rain" -> 3
                else -> error("Некорректный эффект фона")
            }
        }
        // Luminance ignores alpha: #FFFFFFFF gives 1.0, which selects the light preset at index 1,
        // while #202020FF gives about 0.125, which selects black at index 5.
        val lightPreset = colors.getValue("background").luminance >= 0.62
        val installedId = "market-${listing.id}"
        // Keys at each level are written in alphabetical order; the installed id again derives
        // from the listing id.
        val installed = buildJsonObject {
            put("appearance", buildJsonObject {
                put("background", buildJsonObject {
                    put("assetFile", backgroundFile)
                    put("enabled", backgroundEnabled)
                    put("effect", backgroundEffect)
                    put("mime", backgroundMime)
                    put("sha256", backgroundSha)
                })
                put("cornerGlow", cornerGlowConfig)
                put("layout", buildJsonObject {
                    put("buttonScale", buttonScale)
                    put("density", density)
                    put("innerRounding", innerRounding)
                    put("inventoryCardScale", inventoryScale)
                    put("menuScale", menuScale)
                    put("outerRounding", outerRounding.coerceAtMost(24.0))
                    put("replacementCardScale", replacementScale)
                    put("replacementGridScale", replacementGridScale)
                    put("replacementLayout", if (replacementLayout == "grid") 1 else 0)
                })
                put("palette", buildJsonObject {
                    colors.forEach { (name, value) -> put(name, value.json) }
                    put("enabled", JsonPrimitive(true))
                })
                // Each rarity color is written as four channel fractions produced by
                // ColorValue.json.
                put("rarityColors", JsonArray(rarityColorValues.map { it.json }))
                put("shadow", shadowConfig)
                put("visual", buildJsonObject {
                    put("backgroundAlpha", windowOpacity)
                    put("customAccent", colors.getValue("accent").json)
                    put("panelAlpha", panelOpacity)
                    put("photoBrightness", photoBrightness)
                    put("photoOpacity", photoOpacity)
                    put("photoTone", photoTone)
                    put("presetId", if (lightPreset) "light" else "black")
                    put("presetIndex", if (lightPreset) 1 else 5)
                    put("surfaceContrast", surfaceContrast)
                    put("toneBias", photoToneBias)
                    put("usePresetAccent", JsonPrimitive(false))
                })
            })
            put("author", buildJsonObject {
                put("displayName", authorName)
                put("id", authorId)
            })
            put("createdAt", listing.publishedAt)
            put("id", installedId)
            put("kind", "themePackage")
            put("name", title)
            put("schemaVersion", 1)
            put("tabImages", JsonArray(tabImages))
            put("updatedAt", listing.updatedAt)
        }
        // The 524288-byte limit applies to the theme JSON only; the asset files are not counted.
        return result(installedId, "theme", installed, 512 * 1024, assets)
    }

    /**
     * Serializes the object once, so the size check and the sha256 describe exactly the bytes
     * returned. The lower bound 2 is the length of an empty object {}; the upper bound is chosen
     * per kind by the caller.
     */
    private fun result(
        packageId: String,
        kind: String,
        value: JsonObject,
        maximum: Int,
        assets: List<BridgePackageAsset> = emptyList()
    ): AdaptedMarketPackage {
        val bytes = value.toString().encodeToByteArray()
        require(bytes.size in 2..maximum) { "Подготовленный пакет слишком большой" }
        return AdaptedMarketPackage(
            packageId = packageId,
            kind = kind,
            bytes = bytes,
            sha256 = sha256(bytes),
            assets = assets
        )
    }

    /**
     * The receiver is nullable so callers can pass an absent sub-object straight through. A null
     * object, a missing key or JSON null gives the fallback, and a listed string gives its index:
     * orbit in none, pulse, orbit gives 2. Any other string fails.
     */
    private fun JsonObject?.enumIndex(
        key: String,
        values: List<String>,
        fallback: Int
    ): Int {
        val value = this?.get(key)?.jsonPrimitive?.contentOrNull ?: return fallback
        return values.indexOf(value).also {
            require(it >= 0) { "Некорректное значение $key" }
        }
    }

    /**
     * Requires a 64-digit lowercase hex digest, a width and height each in 64..4096, and a mime
     * type that extension accepts.
     */
    private fun validateMedia(media: ListingMedia) {
        require(SHA256.matches(media.sha256)) { "Некорректные метаданные изображения темы" }
        require(media.width in 64..4096 && media.height in 64..4096) {
            "Некорректные метаданные изображения темы"
        }
        extension(media.mimeType)
    }

    /**
     * Unsupported types throw IllegalStateException through error().
     */
    private fun extension(mime: String): String = when (mime) {
        "image/webp" -> ".webp"
        "image/png" -> ".png"
        "image/jpeg" -> ".jpg"
        else -> error("Формат изображения темы не поддерживается")
    }

    /**
     * Requires exactly nine characters in #RRGGBBAA form: #336699FF yields the bytes [51, 102,
     * 153, 255].
     */
    private fun JsonObject.color(key: String): ColorValue {
        val value = text(key, 9, 9)
        require(COLOR.matches(value)) { "Некорректный цвет $key" }
        // "#RRGGBBAA" -> four channel bytes
        return ColorValue((1..8 step 2).map { value.substring(it, it + 2).toInt(16) })
    }

    /**
     * Only an absent key yields null; a present key, even one holding JSON null, must be a valid
     * color.
     */
    private fun JsonObject.optionalColor(key: String): ColorValue? {
        return if (containsKey(key)) color(key) else null
    }

    private fun JsonObject.objectValue(key: String): JsonObject =
        this[key]?.jsonObject ?: error("Отсутствует объект $key")

    private fun JsonObject.arrayValue(key: String): JsonArray =
        this[key]?.jsonArray ?: error("Отсутствует массив $key")

    /**
     * A missing key or JSON null fails. Length is counted in UTF-16 chars, ISO control characters
     * such as newline are refused, and a number literal passes as its text.
     */
    private fun JsonObject.text(key: String, min: Int, max: Int): String {
        val value = this[key]?.jsonPrimitive?.contentOrNull
            ?: error("Отсутствует поле $key")
        require(value.length in min..max && value.none(Char::isISOControl)) {
            "Некорректное поле $key"
        }
        return value
    }

    /**
     * Length 3..64 from text, then SAFE_ID, which also requires a letter or digit as the first
     * character.
     */
    private fun JsonObject.safeId(key: String): String =
        text(key, 3, 64).also { require(SAFE_ID.matches(it)) { "Некорректный ID" } }

    /**
     * A missing key reaches error(); a present value that is not an integer literal throws from
     * the library conversion.
     */
    private fun JsonObject.int(key: String): Int =
        this[key]?.jsonPrimitive?.int ?: error("Отсутствует число $key")

    private fun JsonObject.positiveInt(key: String): Int =
        int(key).also { require(it > 0) { "Поле $key должно быть положительным" } }

    private fun JsonObject.nonNegativeInt(key: String): Int =
        int(key).also { require(it >= 0) { "Поле $key не может быть отрицательным" } }

    /**
     * An absent key gives null; a negative value fails require without a custom message.
     */
    private fun JsonObject.optionalNonNegativeInt(key: String): Int? =
        this[key]?.jsonPrimitive?.int?.also { require(it >= 0) }

    /**
     * A missing key throws; the value must be finite and lie within the inclusive bounds.
     */
    private fun JsonObject.number(
        key: String,
        minimum: Double,
        maximum: Double
    ): Double {
        val value = this[key]?.jsonPrimitive?.double
            ?: error("Отсутствует число $key")
        require(!value.isInfinite() && !value.isNaN() && value in minimum..maximum) {
            "Некорректное число $key"
        }
        return value
    }

    /**
     * Same checks as number, but an absent key gives null so callers can apply their own defaults.
     */
    private fun JsonObject.optionalNumber(
        key: String,
        minimum: Double,
        maximum: Double
    ): Double? = this[key]?.jsonPrimitive?.double?.also { value ->
        require(!value.isInfinite() && !value.isNaN() && value in minimum..maximum) {
            "Некорректное число $key"
        }
    }

    /**
     * Requires 20..40 characters that form a valid ISO-8601 instant; the string is returned as
     * given, not reformatted.
     */
    private fun JsonObject.timestamp(key: String): String {
        val value = text(key, 20, 40)
        Instant.parse(value)
        return value
    }

    /**
     * Channel values 0..255, in R, G, B, A order.
     */
    private data class ColorValue(val bytes: List<Int>) {
        /**
         * json scales each channel to 0..1, so 51 becomes 0.2. luminance weights only R, G and B
         * with the Rec. 709 coefficients, giving 0.0 for black and 1.0 for white.
         */
        val json: JsonArray
            get() = JsonArray(bytes.map { JsonPrimitive(it / 255.0) })
        val luminance: Double
            get() = (
                0.2126 * bytes[0] +
                    0.7152 * bytes[1] +
                    0.0722 * bytes[2]
                ) / 255.0
    }

    private companion object {
        /**
         * Ids are 3 to 96 characters long, start with a letter or digit, and continue with
         * letters, digits, underscores or hyphens.
         */
        val SAFE_ID = Regex("^[A-Za-z0-9][A-Za-z0-9_-]{2,95}$")
        /**
         * Lowercase hex only, the same form that sha256 below produces.
         */
        val SHA256 = Regex("^[0-9a-f]{64}$")
        val COLOR = Regex("^#[0-9A-Fa-f]{8}$")
        /**
         * The epoch instant, used as both timestamps of private listings.
         */
        const val PRIVATE_TIMESTAMP = "1970-01-01T00:00:00Z"

        /**
         * Formats each digest byte as two lowercase hex digits, giving a 64-character string.
         */
        fun sha256(bytes: ByteArray): String =
            MessageDigest.getInstance("SHA-256")
                .digest(bytes)
                .joinToString("") { "%02x".format(it) }
    }
}
