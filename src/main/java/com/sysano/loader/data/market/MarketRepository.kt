/*
 * Handles the market's network and cache access: reading listings with an offline fallback,
 * fetching detail and profiles, passing user actions through, and publishing or editing listings.
 * list() builds a sanitized query map, calls the v2 listings endpoint and writes each page into
 * the cache under a key made from that map. On failure it serves the cached page or rethrows the
 * error. When the server answers 404 or 501 it retries on the legacy endpoint. Publishing checks
 * the package JSON on the device, adapts it, derives the type and compatibility, checks the media
 * and posts the request. API errors are then mapped to localized messages.
 */
package com.sysano.loader.data.market

import com.sysano.loader.data.cache.CachedListing
import com.sysano.loader.data.cache.CachedQuery
import com.sysano.loader.data.cache.MarketCacheDao
import com.sysano.loader.data.network.ApiException
import com.sysano.loader.data.network.ApplyResponse
import com.sysano.loader.data.network.LibraryResponse
import com.sysano.loader.data.network.LibraryUpdateRequest
import com.sysano.loader.data.network.ListingCompatibility
import com.sysano.loader.data.network.ListingComposition
import com.sysano.loader.data.network.ListingEditRequest
import com.sysano.loader.data.network.ListingInteractionState
import com.sysano.loader.data.network.MarketFacetsResponse
import com.sysano.loader.data.network.MarketListing
import com.sysano.loader.data.network.MarketSuggestion
import com.sysano.loader.data.network.MeResponse
import com.sysano.loader.data.network.ProfilePrivacyUpdate
import com.sysano.loader.data.network.ProfileSearchSummary
import com.sysano.loader.data.network.PublicMarketApi
import com.sysano.loader.data.network.PublishListingInput
import com.sysano.loader.data.network.PublishMediaInput
import com.sysano.loader.data.network.PublishRequest
import com.sysano.loader.data.network.SaveResponse
import com.sysano.loader.data.network.UpdateProfileRequest
import com.sysano.loader.data.network.UserProfile
import com.sysano.loader.data.network.SysanoApi
import com.sysano.loader.data.network.withVerifiedMetrics

import java.io.IOException
import java.util.UUID
import java.util.Locale

import kotlinx.serialization.SerializationException
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

import retrofit2.HttpException

/**
 * The authenticated api serves user-scoped calls and publicApi serves browsing. Cached pages are
 * stored as one query row holding a JSON array of ids, plus one row per listing holding its
 * serialized JSON.
 */
class MarketRepository(
    private val api: SysanoApi,
    private val publicApi: PublicMarketApi,
    private val cache: MarketCacheDao,
    private val json: Json,
) {
    /**
     * Every value is checked against an allow-list or clamped. Unknown enum-like values fall back
     * to a default, so the mode, presence, sort and limit keys are always present. For example,
     * limit 100 becomes "50" and skinMin 0 becomes "1".
     */
    private fun v2Options(query: MarketQuery, limit: Int = LISTINGS_PAGE_LIMIT, cursor: String? = null): Map<String, String> {
        val options = linkedMapOf<String, String>()
        // The search is trimmed and cut to 80 characters, and a blank search leaves out "q"
        // entirely.
        query.search.trim().take(MAX_SEARCH_LENGTH).takeIf(String::isNotEmpty)?.let { options["q"] = it }
        query.type?.takeIf { it in VALID_TYPES }?.let { options["type"] = it }
        query.listingClass?.takeIf { it in VALID_CLASSES }?.let { options["class"] = it }
        query.skinMin?.let { options["skinMin"] = it.coerceIn(1, 512).toString() }
        query.skinMax?.let { options["skinMax"] = it.coerceIn(1, 512).toString() }
        // Rarities outside 1..7 are dropped and the rest are sorted, so selecting [3, 1] sends
        // "1,3" and produces the same cache key as [1, 3].
        query.rarities.filter { it in 1..7 }.sorted().takeIf(List<Int>::isNotEmpty)?.let {
            options["rarities"] = it.joinToString(",")
        }
        options["rarityMode"] = query.rarityMode.takeIf { it in VALID_MODES } ?: "any"

        options["stickers"] = query.stickers.takeIf { it in PRESENCE_VALUES } ?: "any"
        options["charms"] = query.charms.takeIf { it in PRESENCE_VALUES } ?: "any"
        options["shields"] = query.shields.takeIf { it in PRESENCE_VALUES } ?: "any"
        options["statTrack"] = query.statTrack.takeIf { it in PRESENCE_VALUES } ?: "any"
        // Non-positive ids are dropped, and the cap is applied after sorting, so only the 12
        // smallest weapon ids are kept (16 for skins below).
        query.weaponIds.filter { it > 0 }.sorted().take(12).takeIf(List<Int>::isNotEmpty)?.let {
            options["weaponIds"] = it.joinToString(",")
        }
        query.skinIds.filter { it > 0 }.sorted().take(16).takeIf(List<Int>::isNotEmpty)?.let {
            options["skinIds"] = it.joinToString(",")
        }
        options["itemMode"] = query.itemMode.takeIf { it in VALID_MODES } ?: "any"
        // Tags arrive as one comma-separated string, so " b, a,,b" becomes "a,b" after trimming,
        // removing empties, deduplicating and sorting.
        query.tags.split(',').map(String::trim).filter(String::isNotEmpty).distinct().sorted().take(MAX_SELECTED_TAGS)
            .takeIf(List<String>::isNotEmpty)?.let { options["tags"] = it.joinToString(",") }
        // tagMode defaults to "all", while the rarity and item modes default to "any".
        options["tagMode"] = query.tagMode.takeIf { it in VALID_MODES } ?: "all"
        query.layouts.filter { it in LAYOUT_VALUES }.sorted().takeIf(List<String>::isNotEmpty)?.let {
            options["layouts"] = it.joinToString(",")
        }
        options["background"] = query.background.takeIf { it in PRESENCE_VALUES } ?: "any"
        query.tabsMin?.let { options["tabsMin"] = it.coerceIn(0, 8).toString() }
        query.tabsMax?.let { options["tabsMax"] = it.coerceIn(0, 8).toString() }
        options["sort"] = query.sort.takeIf { it in SORT_VALUES } ?: "recommended"
        // The cursor is added only when given, which makes every page a distinct query map and
        // cache key.
        cursor?.let { options["cursor"] = it }
        options["limit"] = limit.coerceIn(1, 50).toString()
        return options
    }

    /**
     * The second MarketPage argument is true when the page came from the cache. v2Available
     * reports whether the v2 endpoint answered or is still presumed to exist.
     */
    suspend fun list(query: MarketQuery, cursor: String? = null): MarketPage {
        val options = v2Options(query, cursor = cursor)
        // The key is built from entries sorted by name with values lowercased. For example,
        // {sort=new, q=Red} gives "q=red|…|sort=new". Searches that differ only in case therefore
        // share one cache entry, and limit and cursor keep pages apart.
        val queryKey = options.entries.sortedBy { it.key }.joinToString("|") {
            "${it.key}=${it.value.lowercase(Locale.ROOT)}"
        }
        try {
            val response = publicApi.listingsV2(options)
            // Each item is combined with the response-level metrics before caching, so cached
            // copies carry them too.
            val listings = response.items.map { it.withVerifiedMetrics(response.metrics) }
            val collectedAt = System.currentTimeMillis()
            // The id list is stored in response order, and cachedQuery restores that order on
            // read.
            cache.replaceQuery(
                query = CachedQuery(queryKey, json.encodeToString(listings.map { it.id }), collectedAt),
                listings = listings.map {
                    CachedListing(it.id, json.encodeToString(MarketListing.serializer(), it), collectedAt)
                },
            )
            return MarketPage(listings, false, response.total, response.facets, response.nextCursor)
        } catch (error: HttpException) {
            // Any HTTP status other than 404 or 501, such as 500, means the v2 endpoint exists.
            // The cached page is served with v2Available true, or the HTTP error is rethrown when
            // nothing is cached.
            if (error.code() !in setOf(404, 501)) return cachedListOrThrow(queryKey, error).let { cached ->
                MarketPage(cached, true, v2Available = true)
            }
            // Servers without the v2 endpoint get the legacy call with only the filters it understands.
            val rarity = query.rarities.singleOrNull()?.let(RARITY_NAMES::get)
            val search = query.search.trim().take(MAX_SEARCH_LENGTH).takeIf(String::isNotEmpty)
            val tags = query.tags.trim().takeIf(String::isNotEmpty)
            // The legacy endpoint gets only the three basic sorts; any other sort falls back to
            // "recommended".
            val legacySort = query.sort.takeIf { it in setOf("recommended", "new", "popular") } ?: "recommended"
            try {
                val response = publicApi.listings(
                    search.orEmpty(), query.type.orEmpty(), query.listingClass.orEmpty(), rarity.orEmpty(), tags.orEmpty(),
                    legacySort, cursor = cursor,
                )
                val listings = response.items.map { it.withVerifiedMetrics(response.metrics) }
                val collectedAt = System.currentTimeMillis()
                // Legacy results are stored under the v2-derived key, cursor included, so a later v2
                // success or legacy success for the same filters and page replaces them.
                cache.replaceQuery(
                    CachedQuery(queryKey, json.encodeToString(listings.map(MarketListing::id)), collectedAt),
                    listings.map { CachedListing(it.id, json.encodeToString(MarketListing.serializer(), it), collectedAt) },
                )
                // The legacy response has no total or facets. The total is the item count.
                return MarketPage(listings, false, listings.size, nextCursor = response.nextCursor, v2Available = false)
            } catch (fallbackError: IOException) {
                // Failures of the legacy call also fall back to the cache under the same key, but
                // they report v2Available false.
                return MarketPage(cachedListOrThrow(queryKey, fallbackError), true, v2Available = false)
            } catch (fallbackError: HttpException) {
                return MarketPage(cachedListOrThrow(queryKey, fallbackError), true, v2Available = false)
            } catch (fallbackError: SerializationException) {
                return MarketPage(cachedListOrThrow(queryKey, fallbackError), true, v2Available = false)
            }
        } catch (error: IOException) {
            // Transport and decoding failures on v2 do not mean the endpoint is missing, so
            // v2Available stays true.
            return MarketPage(cachedListOrThrow(queryKey, error), true, v2Available = true)
        } catch (error: SerializationException) {
            return MarketPage(cachedListOrThrow(queryKey, error), true, v2Available = true)
        }
    }

    /**
     * Uses the same sanitized filters with limit 1. There is no cache fallback, so errors reach
     * the caller.
     */
    suspend fun facets(query: MarketQuery): MarketFacetsResponse =
        publicApi.facetsV2(v2Options(query, limit = 1))

    /**
     * An unknown kind, or a search shorter than 2 characters after trimming, returns an empty list
     * without a network call.
     */
    suspend fun suggestions(kind: String, search: String): List<MarketSuggestion> {
        if (kind !in setOf("weapon", "skin", "tag") || search.trim().length < 2) return emptyList()
        return publicApi.suggestionsV2(
            mapOf("kind" to kind, "q" to search.trim().take(MAX_SEARCH_LENGTH), "limit" to "12"),
        ).items
    }

    /**
     * An id that fails SAFE_ID throws IllegalArgumentException before any call. On IO, HTTP or
     * decoding failure, the cached copy is returned as stale, or the original error is rethrown
     * when none is cached.
     */
    suspend fun detail(id: String): MarketDetail {
        require(SAFE_ID.matches(id))
        try {
            val response = publicApi.listing(id)
            val listing = response.listing.withVerifiedMetrics(response.metrics)
            cache.upsertListing(
                CachedListing(
                    listing.id,
                    json.encodeToString(MarketListing.serializer(), listing),
                    System.currentTimeMillis(),
                ),
            )
            return MarketDetail(listing, false)
        } catch (error: IOException) {
            return MarketDetail(cachedDetailOrThrow(id, error), true)
        } catch (error: HttpException) {
            return MarketDetail(cachedDetailOrThrow(id, error), true)
        } catch (error: SerializationException) {
            return MarketDetail(cachedDetailOrThrow(id, error), true)
        }
    }

    /**
     * Only IOException falls back to the cache here; HTTP and decoding errors propagate. The
     * result replaces the same cache row that detail() writes.
     */
    suspend fun authenticatedDetail(id: String): MarketDetail {
        require(SAFE_ID.matches(id))
        return try {
            val listing = api.getListingForCurrentUser(id)
            cache.upsertListing(
                CachedListing(
                    listing.id,
                    json.encodeToString(MarketListing.serializer(), listing),
                    System.currentTimeMillis(),
                ),
            )
            MarketDetail(listing, false)
        } catch (error: IOException) {
            MarketDetail(cachedDetailOrThrow(id, error), true)
        }
    }

    suspend fun composition(id: String): ListingComposition {
        require(SAFE_ID.matches(id))
        return publicApi.composition(id)
    }

    suspend fun interactions(id: String): ListingInteractionState = api.getInteractions(id)

    suspend fun setLike(id: String, value: Boolean): Boolean = api.setLike(id, value).liked

    suspend fun setSaved(id: String, value: Boolean): SaveResponse = api.setSaved(id, value)

    /**
     * Installing records the version with the "installed" action, while removeFromLibrary sends
     * "remove" with no version.
     */
    suspend fun markInstalled(id: String, version: Int): LibraryResponse =
        api.updateLibrary(LibraryUpdateRequest(id, "installed", version))

    suspend fun recordApplication(id: String): ApplyResponse = api.recordApplication(id)

    suspend fun library(): LibraryResponse = api.getLibrary()

    suspend fun removeFromLibrary(id: String): LibraryResponse =
        api.updateLibrary(LibraryUpdateRequest(id, "remove"))

    /**
     * The value is trimmed and capped at 80 characters. Unlike suggestions there is no minimum
     * length.
     */
    suspend fun searchProfiles(value: String): List<ProfileSearchSummary> =
        publicApi.profiles(value.trim().take(MAX_SEARCH_LENGTH)).items

    /**
     * A 404, 405 or 501 from v2 triggers one v1 request, so a profile that is truly missing is
     * also looked up on v1. Every other HTTP error is rethrown.
     */
    suspend fun publicProfile(id: String): UserProfile {
        require(SAFE_ID.matches(id))
        return try {
            publicApi.profileV2(id).profile
        } catch (error: HttpException) {
            if (error.code() !in setOf(404, 405, 501)) throw error
            // Servers without the v2 profile endpoint still answer on the v1 one.
            publicApi.profileV1(id).profile
        }
    }

    suspend fun me(): MeResponse = api.getMe()

    /**
     * The returned profile, settings, runtimeSeconds and access are copied into a new MeResponse.
     * Any other MeResponse parameters take their defaults.
     */
    suspend fun updateBio(value: String): MeResponse = api.updateBio(value).let {
        MeResponse(it.profile, it.settings, it.runtimeSeconds, access = it.access)
    }

    suspend fun updatePrivacy(value: ProfilePrivacyUpdate): MeResponse =
        api.updateProfile(UpdateProfileRequest(privacy = value)).let {
            MeResponse(it.profile, it.settings, it.runtimeSeconds, access = it.access)
        }

    /** The selected package is not trusted until this service-free step proves its format. */
    fun parseAndValidatePackage(source: String): JsonElement {
        // Size is measured in UTF-8 bytes, not characters, so a Cyrillic letter counts as 2. The
        // lower bound of 2 fits the smallest object, "{}".
        val bytes = source.encodeToByteArray().size
        require(bytes in 2..MAX_PACKAGE_BYTES) { "Файл конфигурации слишком большой" }
        val element = try {
            json.parseToJsonElement(source)
        } catch (error: Throwable) {
            throw IllegalArgumentException("Файл не является корректным JSON")
        }
        // Arrays and primitives parse as valid JSON but are rejected here.
        require(element is JsonObject) { "В корне конфигурации должен быть объект" }
        return element
    }

    /**
     * Order matters. The package is checked and adapted first, then the type and compatibility are
     * derived from its root. Tags and media are checked before the request is built, and title and
     * description emptiness is checked last.
     */
    suspend fun publish(draft: PublishDraft): MarketListing {
        // Only a validated package may leave the device.
        val adapted = PublishPackageAdapter().adaptForPublish(
            parseAndValidatePackage(draft.packageJson),
            draft.sourceSummary,
        )
        val packageElement = adapted.packageElement
        val root = packageElement.jsonObject
        // A missing or non-numeric schemaVersion throws. Value 1 publishes as "theme", 2 as
        // "skin", and anything else is rejected.
        val schemaVersion = root["schemaVersion"]?.jsonPrimitive?.content?.toIntOrNull()
            ?: throw IllegalArgumentException("В конфиге нет schemaVersion")
        val type = when (schemaVersion) {
            1 -> "theme"
            2 -> "skin"
            else -> throw IllegalArgumentException("Поддерживаются SkinConfigV2 и ThemePackageV1")
        }
        val game = root["game"]?.jsonObject
        // The build defaults to "0.0" and is used as both minimum and maximum, so compatibility is
        // pinned to that one build.
        val build = game?.get("build")?.jsonPrimitive?.content ?: "0.0"
        val minimumOverlayVersion = game?.get("minimumOverlayVersion")?.jsonPrimitive?.content ?: "0.0.0"
        val tags = normalizePublishTags(draft.tags)
        // Media is checked twice: first against the shared count, type and size rules, then
        // against the package root.
        validatePublishMedia(draft.media)
        validateThemePublishMedia(root, draft.media)
        // Title and description are silently truncated to 80 and 1,200 characters, while
        // editListing rejects overlong values. The loader minimum and architectures are fixed
        // values.
        val request = PublishRequest(
            listing = PublishListingInput(
                type = type,
                title = draft.title.trim().take(80),
                description = draft.description.trim().take(1_200),
                tags = tags,
                listingClass = draft.listingClass.takeIf { it in VALID_CLASSES } ?: "auto",
                compatibility = ListingCompatibility(
                    gameBuildMin = build,
                    gameBuildMax = build,
                    loaderVersionMin = "1.0.0",
                    overlayVersionMin = minimumOverlayVersion,
                    architectures = listOf("x86_64", "arm64-v8a"),
                ),
            ),
            `package` = packageElement,
            sourceSummary = adapted.sourceSummary,
            media = draft.media.take(5),
        )
        // These checks run on the trimmed text, so a whitespace-only title is rejected. Because
        // they come after the package checks, a bad package is reported first.
        require(request.listing.title.isNotEmpty()) { "Укажите название" }
        require(request.listing.description.isNotEmpty()) { "Добавьте короткое описание" }
        try {
            // The draft's idempotency key travels with the request, and newPublishIdempotencyKey
            // produces fresh keys. Only ApiException is localized; other errors propagate
            // unchanged.
            return api.publish(request, draft.idempotencyKey).listing
        } catch (error: ApiException) {
            throw localizedPublishError(error)
        }
    }

    /**
     * Each field is checked only when it is non-null, so a partial edit validates only what it
     * changes. Lengths are measured on trimmed text, but the request is sent as given, and the
     * returned listing replaces the cached copy.
     */
    suspend fun editListing(id: String, request: ListingEditRequest): MarketListing {
        require(SAFE_ID.matches(id)) { "Идентификатор публикации повреждён" }
        request.title?.let {
            require(it.trim().length in 1..80) { "Укажите название до 80 символов" }
        }
        request.description?.let {
            require(it.trim().length in 1..1_200) { "Добавьте описание до 1200 символов" }
        }
        request.tags?.let {
            // Duplicate tags are compared exactly, so "Red" and "red" count as two different tags.
            require(it.size <= 12 && it.distinct().size == it.size) { "Укажите не больше 12 уникальных тегов" }
            it.forEachIndexed { index, tag ->
                require(PUBLISH_TAG.matches(tag)) { "Тег ${index + 1} содержит недопустимые символы" }
            }
        }
        request.listingClass?.let { require(it in VALID_CLASSES) { "Выбран неизвестный класс набора" } }
        request.media?.let(::validatePublishMedia)
        val listing = api.editListing(id, request)
        cache.upsertListing(
            CachedListing(
                listing.id,
                json.encodeToString(MarketListing.serializer(), listing),
                System.currentTimeMillis(),
            ),
        )
        return listing
    }

    /**
     * Allows at most 5 images, including at most 1 cover and 4 gallery images. The base64 length
     * limit of 5,600,000 characters is about 4,200,000 decoded bytes (×3/4).
     */
    private fun validatePublishMedia(media: List<PublishMediaInput>) {
        require(media.size <= 5) { "Можно добавить одну обложку и до четырёх изображений" }
        require(media.count { it.kind == "cover" } <= 1) { "Можно выбрать только одну обложку" }
        require(media.count { it.kind == "gallery" } <= 4) { "В галерее может быть не больше четырёх изображений" }
        val retainedIds = mutableSetOf<String>()
        media.forEachIndexed { index, image ->
            require(image.kind == "cover" || image.kind == "gallery") { "Тип изображения ${index + 1} не поддерживается" }
            require(image.mimeType in setOf("image/png", "image/jpeg", "image/webp")) { "Изображение ${index + 1} должно быть PNG, JPEG или WebP" }
            require(image.width in 64..4_096 && image.height in 64..4_096) { "Размер изображения ${index + 1} должен быть от 64 до 4096 px" }
            require(image.dataBase64.length in 4..5_600_000) { "Изображение ${index + 1} слишком большое" }
            image.assetId?.let { assetId ->
                require(SAFE_ID.matches(assetId)) { "Идентификатор изображения ${index + 1} повреждён" }
                // add returns false for an asset id already seen, so the same retained image
                // cannot appear twice in one list.
                require(retainedIds.add(assetId)) { "Одно изображение добавлено несколько раз" }
            }
        }
    }

    /**
     * A missing row or an unreadable id list yields an empty list. Listings are fetched in one
     * call and re-ordered by the stored ids. Rows that are missing or fail to decode are skipped,
     * so a cached page can be shorter than the original.
     */
    private suspend fun cachedQuery(queryKey: String): List<MarketListing> {
        val query = cache.query(queryKey) ?: return emptyList()
        val ids = runCatching<List<String>> {
            json.decodeFromString(query.listingIds)
        }.getOrDefault(emptyList())
        if (ids.isEmpty()) return emptyList()
        val cachedById = cache.listings(ids).associateBy(CachedListing::id)
        return ids.mapNotNull { cachedById[it]?.payload?.decodeListingOrNull() }
    }

    /**
     * An empty result counts as a miss, so the caller gets the original error rather than an empty
     * page, even when the cached page itself was empty.
     */
    private suspend fun cachedListOrThrow(queryKey: String, error: Exception): List<MarketListing> =
        cachedQuery(queryKey).ifEmpty { throw error }

    private suspend fun cachedDetailOrThrow(id: String, error: Exception): MarketListing =
        cache.listing(id)?.payload?.decodeListingOrNull() ?: throw error

    /**
     * Payloads that no longer decode, for example after a model change, become null and are
     * skipped instead of failing the read.
     */
    private fun String.decodeListingOrNull(): MarketListing? =
        runCatching { json.decodeFromString<MarketListing>(this) }.getOrNull()

    companion object {
        // 8 × 1024 × 1024 = 8,388,608 bytes.
        private const val MAX_PACKAGE_BYTES = 8 * 1024 * 1024

        // 24 items per page, inside the 1..50 range that v2Options clamps to.
        private const val LISTINGS_PAGE_LIMIT = 24

        private const val MAX_SEARCH_LENGTH = 80

        private const val MAX_SELECTED_TAGS = 12

        private val VALID_MODES = setOf("any", "all")

        private val PRESENCE_VALUES = setOf("any", "with", "without")

        private val LAYOUT_VALUES = setOf("top", "left", "compact")

        private val VALID_CLASSES = setOf("auto", "budget", "medium", "expensive")

        private val VALID_TYPES = setOf("skin", "theme")

        private val SORT_VALUES = setOf(
            "recommended", "new", "popular", "applied", "saved", "liked", "skinsAsc", "skinsDesc",
        )

        // v2 accepts rarities 1..7, but only 1..6 have a legacy name.
        private val RARITY_NAMES = mapOf(
            1 to "common",
            2 to "uncommon",
            3 to "rare",
            4 to "epic",
            5 to "legendary",
            6 to "arcane",
        )

        // Allows 3 to 64 characters, starting with a letter or digit and then also "_" or "-". For
        // example, "ab" is rejected and "a-1" is accepted.
        private val SAFE_ID = Regex("^[A-Za-z0-9][A-Za-z0-9_-]{2,63}$")
    }
}

/**
 * Builds a 48-character key: the 16-character prefix plus the 32 hex digits of a random UUID with
 * its dashes removed.
 */
fun newPublishIdempotencyKey(): String =
    "android-publish-${UUID.randomUUID().toString().replace("-", "")}"
// Raw validator output is never shown to the user: the validation path is mapped
// to a human-readable field name inside a fixed sentence.
private fun localizedPublishValidationMessage(path: String?): String {
    // Branch order matters: the specific package prefixes must come before the general "package"
    // prefix, or they would never match. A null or unknown path gets the generic field name.
    val field = when {
        path == null -> "данные публикации"
        path.startsWith("package.replacements") -> "состав конфига"
        path.startsWith("package.game") -> "версию игры или SysaNo"
        path.startsWith("package.author") -> "данные автора"
        path.startsWith("package") -> "файл конфига"
        path.startsWith("listing.title") -> "название"
        path.startsWith("listing.description") -> "описание"
        path.startsWith("listing.tags") -> "теги"
        path.startsWith("listing.compatibility") -> "совместимость"
        path.startsWith("media") -> "обложку или галерею"
        else -> "данные публикации"
    }
    // The message keeps the "VALIDATION_ERROR:" prefix ahead of the localized sentence.
    return "VALIDATION_ERROR: Проверьте $field — это поле не соответствует формату Market"
}

/**
 * Both validation codes get the field-based message, with " requestId=…" appended when the id is
 * non-blank, and keep the validation details. The two duplicate codes get fixed messages and drop
 * those details. Every rebuilt exception keeps the original as its cause, and other codes are
 * returned unchanged.
 */
fun localizedPublishError(error: ApiException): ApiException = when (error.code) {
    "VALIDATION_ERROR", "VALIDATION_FAILED" -> {
        val requestId = error.requestId?.takeIf { it.isNotBlank() }?.let { " requestId=$it" }.orEmpty()
        ApiException(
            status = error.status,
            code = error.code,
            message = localizedPublishValidationMessage(error.validationPath) + requestId,
            requestId = error.requestId,
            validationPath = error.validationPath,
            validationMessage = error.validationMessage,
            cause = error,
        )
    }
    "DUPLICATE_SOURCE_MISMATCH" -> ApiException(
        status = error.status,
        code = error.code,
        message = "Этот конфиг уже опубликован, но его локальный пакет изменился. Откройте «Мои публикации» и отредактируйте существующую карточку.",
        requestId = error.requestId,
        cause = error,
    )
    "LISTING_ALREADY_PUBLISHED_HIDDEN" -> ApiException(
        status = error.status,
        code = error.code,
        message = "Этот конфиг уже публиковался, но его карточка скрыта. Создать дубликат нельзя.",
        requestId = error.requestId,
        cause = error,
    )
    else -> error
}
