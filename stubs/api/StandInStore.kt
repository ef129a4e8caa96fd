/*
 * Stand-in for the app's API server (stubs/api): the in-memory state and the work behind each
 * endpoint (accounts and tokens, listings, likes and saves, library, profiles, publishing,
 * runtime, private shares). Seeded from stubs/api/seed.json; written from the app's callers
 * (data/network and the repositories); not the real server.
 */
package stubs.api

import java.security.KeyPairGenerator
import java.security.SecureRandom
import java.security.Signature
import java.time.Duration
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.Base64
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

class User(
    val id: String,
    val telegramId: Long,
    var displayName: String,
    var username: String?,
    var bio: String,
    val joinedAt: Instant,
    var updatedAt: Instant = joinedAt,
    var visibility: String = "public",
    var discoverable: Boolean = true,
    var showStats: Boolean = true,
    var showPublishedListings: Boolean = true,
    var role: String = "user",
    var betaEligible: Boolean = false,
) {
    val likes = LinkedHashMap<String, Instant>()
    val library = LinkedHashMap<String, LibraryEntry>()
    var libraryRevision = 0
    var libraryUpdatedAt: Instant = joinedAt
    val applied = HashMap<String, Instant>()
    val runs = HashMap<String, RuntimeRun>()
    var windowsSeconds = 0L
    var windowsLastActiveAt: Instant? = null
}

class LibraryEntry(
    val listingId: String,
    var version: Int,
    var snapshot: JsonObject,
    val savedAt: Instant,
    var installStatus: String = "saved",
    var installedAt: Instant? = null,
    var failureCode: String? = null,
)

class RuntimeRun(val clientInstanceId: String, var sequence: Int, var activeSeconds: Long, var credited: Long, var closed: Boolean, var acceptedAt: Instant)

private class PendingSignIn(val state: String, val challenge: String, val expiresAt: Instant, var userId: String? = null, var code: String? = null)

private class Session(val userId: String, var access: String, var accessExpiresAt: Instant, var refresh: String, var refreshExpiresAt: Instant) {
    var lastRotation: Pair<String, JsonObject>? = null
    var previousRefresh: String? = null
}

private class PrivateShare(val id: String, val secretHash: String, val schema: String, val bytes: ByteArray, val card: JsonObject) {
    var redeemed = false
    val receipts = HashMap<String, String>()
}

private class Receipt(val id: String, val shareId: String, val expiresAt: Instant, val body: JsonObject, val packageId: String) {
    var redeemedWith: String? = null
}

/** A private share as its owner hands it on: the share id, its one secret, and the link carrying both. */
class PrivateShareLink(val shareId: String, val secret: String) {
    val url get() = "https://api.share.example/s/$shareId#s=$secret"
}

class StandInStore(seedText: String, internal val now: () -> Instant = { Instant.now().truncatedTo(ChronoUnit.SECONDS) }) {
    private val json = Json { ignoreUnknownKeys = true }
    private val random = SecureRandom()
    private val keys = KeyPairGenerator.getInstance("Ed25519").generateKeyPair()
    val keyId = "market-standin-01"
    /** The stand-in's own Ed25519 public key, X.509 (SubjectPublicKeyInfo) in standard Base64. */
    val publicKey: String = Base64.getEncoder().encodeToString(keys.public.encoded)

    val catalog: Catalog
    private val users = LinkedHashMap<String, User>()
    private val listings = LinkedHashMap<String, Listing>()
    internal val files = HashMap<String, Pair<String, ByteArray>>()
    private val pending = HashMap<String, PendingSignIn>()
    private val sessions = ArrayList<Session>()
    private val publishKeys = HashMap<String, Pair<String, String>>()
    private val shares = HashMap<String, PrivateShare>()
    private val receipts = HashMap<String, Receipt>()
    private val receiptKeys = HashMap<String, String>()
    private var nextUser = 1

    init {
        val seed = json.parseToJsonElement(seedText).jsonObject
        catalog = Catalog(
            seed.getValue("weapons").jsonArray.associate { it.jsonObject.int("id")!! to it.jsonObject.string("name")!! },
            seed.getValue("skins").jsonArray.map { it.jsonObject }.associate {
                it.int("id")!! to CatalogSkin(it.int("id")!!, it.int("weaponId")!!, it.string("name")!!, it.int("rarity")!!)
            },
        )
        seed.getValue("users").jsonArray.map { it.jsonObject }.forEach { value ->
            val privacy = value["privacy"] as? JsonObject
            users[value.string("id")!!] = User(
                id = value.string("id")!!, telegramId = (value["telegramId"] as JsonPrimitive).content.toLong(),
                displayName = value.string("displayName")!!, username = value.string("username"), bio = value.string("bio").orEmpty(),
                joinedAt = Instant.parse(value.string("joinedAt")),
                visibility = privacy?.string("visibility") ?: "public", discoverable = privacy?.bool("discoverable") ?: true,
                showStats = privacy?.bool("showStats") ?: true, showPublishedListings = privacy?.bool("showPublishedListings") ?: true,
            )
        }
        seed.getValue("listings").jsonArray.map { it.jsonObject }.forEach { value ->
            val issues = Issues()
            val root = value.getValue("package").jsonObject
            val facts = checkNotNull(catalog.readPackage(root, "package", issues)) { "Seed listing ${value["id"]}: ${issues.list}" }
            val at = Instant.parse(value.string("publishedAt"))
            val stats = value.getValue("stats").jsonObject
            val listing = Listing(
                id = value.string("id")!!, type = facts.type, authorId = value.string("authorId")!!, sourceId = root.string("id")!!,
                publishedAt = at, version = 1, title = value.string("title")!!, description = value.string("description")!!,
                tags = value.getValue("tags").jsonArray.map { (it as JsonPrimitive).content }, listingClass = value.string("class")!!,
                compatibility = compatibilityOf(root), media = emptyList(), pkg = storePackage(value.string("id")!!, 1, root.toString().encodeToByteArray(), facts),
                updatedAt = at, views = stats.int("views")!!, baseLikes = stats.int("likes")!!, baseSaves = stats.int("saves")!!,
                applications = stats.int("applications")!!,
            )
            listings[listing.id] = listing
        }
    }

    // ---- signing and files ------------------------------------------------------------------

    fun sign(bytes: ByteArray): String = Signature.getInstance("Ed25519").run {
        initSign(keys.private); update(bytes); base64Url(sign())
    }

    fun file(path: String): Pair<String, ByteArray>? = synchronized(this) { files[path] }

    private fun storePackage(listingId: String, version: Int, bytes: ByteArray, facts: PackageFacts): StoredPackage {
        val path = "/sysano-market/packages/releases/download/$listingId-v$version/$listingId.json"
        files[path] = "application/json" to bytes
        return StoredPackage(bytes, sha256Hex(bytes), sign(bytes), path, facts)
    }

    private fun compatibilityOf(root: JsonObject): JsonObject {
        val game = root["game"] as? JsonObject
        val build = game?.string("build") ?: "0.0"
        return buildJsonObject {
            put("gameBuildMin", build); put("gameBuildMax", build); put("loaderVersionMin", "2.0.0")
            put("overlayVersionMin", game?.string("minimumOverlayVersion") ?: "2.0.0")
            put("architectures", buildJsonArray { add(JsonPrimitive("arm64-v8a")); add(JsonPrimitive("x86_64")) })
        }
    }

    private fun token(prefix: String = "") = prefix + base64Url(ByteArray(32).also(random::nextBytes))

    fun newToken() = token()

    // ---- sign-in ----------------------------------------------------------------------------

    fun startAuth(body: JsonObject): JsonObject = synchronized(this) {
        val issues = Issues()
        val challenge = body.string("codeChallenge")
        if (challenge == null || !Regex("^[A-Za-z0-9_-]{43}$").matches(challenge)) issues.add("codeChallenge", "invalid", "PKCE challenge must be 43 Base64url characters")
        if (body.string("codeChallengeMethod") != "S256") issues.add("codeChallengeMethod", "unsupported", "Only S256 is supported")
        if (body.string("method") != "protocol") issues.add("method", "unsupported", "Only the protocol method is supported")
        if (!Regex("^[A-Za-z0-9][A-Za-z0-9_-]{7,127}$").matches(body.string("clientInstanceId").orEmpty())) issues.add("clientInstanceId", "invalid", "Invalid client instance id")
        if (body.string("deviceName").orEmpty().length !in 1..80) issues.add("deviceName", "invalid", "Device name must be 1 to 80 characters")
        issues.throwIfAny()
        val sign = PendingSignIn(token(), challenge!!, now().plus(SIGN_IN_TTL))
        pending[sign.state] = sign
        buildJsonObject {
            put("state", sign.state)
            put("method", "protocol")
            put("telegramUrl", "https://t.me/$BOT?start=auth_${sign.state}")
            put("miniAppUrl", "https://t.me/$BOT/app?startapp=auth_${sign.state}")
            put("expiresAt", sign.expiresAt.toString())
        }
    }

    /**
     * Stands in for the Telegram bot confirming [state]: the Telegram account [telegramId] signs
     * in (a new account is created on its first sign-in). Returns the deep link the bot sends.
     */
    fun approve(state: String, telegramId: Long, displayName: String): String = synchronized(this) {
        val sign = pending[state]?.takeIf { it.expiresAt.isAfter(now()) } ?: throw ApiError(404, "AUTH_STATE_NOT_FOUND", "No pending sign-in for this state")
        val user = users.values.firstOrNull { it.telegramId == telegramId } ?: User(
            id = "u_${nextUser++}_${telegramId}", telegramId = telegramId, displayName = displayName.take(64), username = null, bio = "", joinedAt = now(),
        ).also { users[it.id] = it }
        sign.userId = user.id
        sign.code = token()
        "sysano://auth?state=$state&code=${sign.code}"
    }

    private fun pendingFor(state: String?, verifier: String?): PendingSignIn {
        val sign = pending[state.orEmpty()] ?: throw ApiError(401, "AUTH_STATE_UNKNOWN", "Start Telegram authorization again")
        if (!sign.expiresAt.isAfter(now())) {
            pending.remove(sign.state)
            throw ApiError(410, "AUTH_EXPIRED", "Authorization expired")
        }
        val challenge = base64Url(java.security.MessageDigest.getInstance("SHA-256").digest(verifier.orEmpty().encodeToByteArray()))
        if (verifier == null || challenge != sign.challenge) throw ApiError(401, "AUTH_VERIFIER_MISMATCH", "Authorization does not belong to this device")
        return sign
    }

    fun pollAuth(body: JsonObject): JsonObject = synchronized(this) {
        val sign = pendingFor(body.string("state"), body.string("codeVerifier"))
        buildJsonObject {
            put("status", if (sign.code != null) "approved" else "pending")
            sign.code?.let { put("code", it) }
            put("expiresAt", sign.expiresAt.toString())
        }
    }

    fun exchange(body: JsonObject): JsonObject = synchronized(this) {
        val sign = pendingFor(body.string("state"), body.string("codeVerifier"))
        if (sign.code == null || sign.code != body.string("code")) throw ApiError(401, "AUTH_CODE_INVALID", "Authorization code is invalid")
        pending.remove(sign.state)
        val session = Session(sign.userId!!, token("at_"), now().plus(ACCESS_TTL), token("rt_"), now().plus(REFRESH_TTL))
        sessions += session
        tokensOf(session)
    }

    private fun tokensOf(session: Session) = buildJsonObject {
        put("accessToken", session.access)
        put("accessTokenExpiresAt", session.accessExpiresAt.toString())
        put("refreshToken", session.refresh)
        put("refreshTokenExpiresAt", session.refreshExpiresAt.toString())
        put("profileId", session.userId)
    }

    /** Rotates the refresh token; a retry with the same rotation id gets the same answer again. */
    fun refresh(body: JsonObject): JsonObject = synchronized(this) {
        val presented = body.string("refreshToken").orEmpty()
        val rotation = body.string("rotationId").orEmpty()
        if (rotation.isEmpty()) throw ApiError(400, "VALIDATION_ERROR", "rotationId is required", listOf(Issue("rotationId", "required", "rotationId is required")))
        val retried = sessions.firstOrNull { it.previousRefresh == presented && it.lastRotation?.first == rotation }
        if (retried != null) return@synchronized retried.lastRotation!!.second
        val session = sessions.firstOrNull { it.refresh == presented && it.refreshExpiresAt.isAfter(now()) }
            ?: throw ApiError(401, "REFRESH_INVALID", "Session has expired")
        session.previousRefresh = session.refresh
        session.access = token("at_"); session.accessExpiresAt = now().plus(ACCESS_TTL)
        session.refresh = token("rt_"); session.refreshExpiresAt = now().plus(REFRESH_TTL)
        tokensOf(session).also { session.lastRotation = rotation to it }
    }

    fun logout(user: User, authorization: String?) = synchronized(this) {
        sessions.removeAll { it.userId == user.id && "Bearer ${it.access}" == authorization }
    }

    /** The account a bearer token belongs to; 401 for a missing, unknown or expired one. */
    fun userFor(authorization: String?): User = synchronized(this) {
        val token = authorization?.removePrefix("Bearer ")?.takeIf { authorization.startsWith("Bearer ") }
            ?: throw ApiError(401, "AUTH_REQUIRED", "Telegram authorization is required")
        val session = sessions.firstOrNull { it.access == token } ?: throw ApiError(401, "TOKEN_INVALID", "Access token is invalid")
        if (!session.accessExpiresAt.isAfter(now())) throw ApiError(401, "TOKEN_EXPIRED", "Access token has expired")
        users.getValue(session.userId)
    }

    fun runs(userId: String): List<RuntimeRun> = synchronized(this) { users.getValue(userId).runs.values.toList() }

    fun setRole(userId: String, role: String, betaEligible: Boolean) = synchronized(this) {
        val user = users[userId] ?: throw ApiError(404, "PROFILE_NOT_FOUND", "No such account")
        user.role = role
        user.betaEligible = betaEligible
    }

    // ---- listings ---------------------------------------------------------------------------

    private fun stats(listing: Listing) = Stats(
        views = listing.views,
        likes = listing.baseLikes + users.values.count { listing.id in it.likes },
        saves = listing.baseSaves + users.values.count { listing.id in it.library },
        applications = listing.applications,
    )

    private fun listingOrThrow(id: String) = listings[id] ?: throw ApiError(404, "LISTING_NOT_FOUND", "Listing not found")

    fun listingJson(listing: Listing): JsonObject {
        val author = users[listing.authorId]
        val stats = stats(listing)
        val facts = listing.pkg.facts
        fun media(media: Media) = buildJsonObject {
            put("id", media.id); put("url", "https://github.com${media.urlPath}"); put("thumbnailUrl", "https://github.com${media.urlPath}")
            put("mimeType", media.mimeType); put("width", media.width); put("height", media.height); put("sha256", media.sha256)
        }
        val body = buildJsonObject {
            put("schemaVersion", 1)
            put("id", listing.id)
            put("version", listing.version)
            put("type", listing.type)
            put("title", listing.title)
            put("description", listing.description)
            put("author", buildJsonObject {
                put("id", listing.authorId); put("displayName", author?.displayName ?: "SysaNo")
                author?.username?.let { put("username", it) }
            })
            put("tags", JsonArray(listing.tags.map(::JsonPrimitive)))
            put("class", listing.listingClass)
            put("media", buildJsonObject {
                listing.media.firstOrNull { it.kind == "cover" }?.let { put("cover", media(it)) }
                put("gallery", JsonArray(listing.media.filter { it.kind == "gallery" }.map(::media)))
            })
            put("analysis", buildJsonObject {
                put("skinCount", facts.skinCount)
                put("skinIds", JsonArray(facts.skinIds.distinct().map(::JsonPrimitive)))
                put("weaponIds", JsonArray(facts.weaponIds.sorted().map(::JsonPrimitive)))
                put("rarities", JsonArray(facts.rarities.sorted().map(::JsonPrimitive)))
                put("stickers", facts.stickers); put("charms", facts.charms); put("shields", facts.shields); put("statTrack", facts.statTrack)
                facts.layout?.let { put("layout", it) }
                put("hasBackground", facts.background); put("tabCount", facts.tabs)
                put("palette", JsonArray(facts.palette.map(::JsonPrimitive)))
            })
            put("package", buildJsonObject {
                put("schema", facts.schema); put("downloadUrl", "https://github.com${listing.pkg.urlPath}")
                put("sha256", listing.pkg.sha256); put("sizeBytes", listing.pkg.bytes.size)
                put("signatureAlgorithm", "Ed25519"); put("signature", listing.pkg.signature)
            })
            put("compatibility", listing.compatibility)
            put("stats", buildJsonObject { put("views", stats.views); put("likes", stats.likes); put("saves", stats.saves); put("applications", stats.applications) })
            put("publishedAt", listing.publishedAt.toString())
            put("updatedAt", listing.updatedAt.toString())
        }
        return JsonObject(body + ("signature" to projectionSignature(JsonObject(body - "stats"))))
    }

    private fun projectionSignature(value: JsonObject) = buildJsonObject {
        put("algorithm", "Ed25519"); put("keyId", keyId); put("value", sign(canonical(value).encodeToByteArray()))
    }

    private fun metrics(items: List<Listing>) = buildJsonObject {
        put("generatedAt", now().toString()); put("approximate", false); put("verified", true); put("checkpointComplete", true)
        put("items", JsonArray(items.map { listing ->
            val stats = stats(listing)
            buildJsonObject {
                put("listingId", listing.id); put("views", stats.views); put("likes", stats.likes); put("saves", stats.saves)
                put("applications", stats.applications); put("updatedAt", listing.updatedAt.toString())
            }
        }))
    }

    private fun filtered(filter: MarketFilter) = listings.values.filter { filter.matches(it, users[it.authorId]?.displayName.orEmpty(), catalog) }

    private fun page(query: Query, issues: Issues, maximum: Int, default: Int): Pair<Int, Int> {
        val limit = query.one("limit")?.let { raw -> raw.toIntOrNull()?.takeIf { it in 1..maximum } ?: issues.add("limit", "invalid", "limit must be in 1..$maximum").let { default } } ?: default
        val offset = query.one("cursor")?.let { cursor ->
            runCatching { String(Base64.getUrlDecoder().decode(cursor)).removePrefix("offset:").toInt() }.getOrNull()?.takeIf { it >= 0 }
                ?: issues.add("cursor", "invalid", "Unknown cursor").let { 0 }
        } ?: 0
        return offset to limit
    }

    private fun cursorAfter(offset: Int, limit: Int, total: Int) =
        if (offset + limit < total) base64Url("offset:${offset + limit}".encodeToByteArray()) else null

    fun listingsV2(query: Query): JsonObject = synchronized(this) {
        val issues = Issues()
        val filter = MarketFilter(query, issues)
        val sort = query.one("sort") ?: "recommended"
        if (sort !in MarketFilter.SORTS) issues.add("sort", "invalid", "Unknown sort")
        val (offset, limit) = page(query, issues, 50, 24)
        issues.throwIfAny()
        val all = filtered(filter).sortedWith(MarketFilter.comparator(sort, ::stats))
        val items = all.drop(offset).take(limit)
        buildJsonObject {
            put("schemaVersion", 2)
            put("items", JsonArray(items.map(::listingJson)))
            put("total", all.size)
            put("generatedAt", now().toString())
            put("approximateStats", false)
            put("metrics", metrics(items))
            put("facets", MarketFilter.facets(all))
            cursorAfter(offset, limit, all.size)?.let { put("nextCursor", it) }
        }
    }

    /** /v1/listings: plain search, type, class, one rarity by name, tags (all of them), three sorts. */
    fun listingsV1(query: Query): JsonObject = synchronized(this) {
        val issues = Issues()
        val rarity = query.one("rarity")?.takeIf(String::isNotEmpty)?.let { name ->
            (RARITY_NAMES.indexOf(name) + 1).takeIf { it > 0 } ?: issues.add("rarity", "invalid", "Unknown rarity").let { 0 }
        }
        val v2 = Query(query.values.filterKeys { it in setOf("q", "type", "class", "tags", "limit") } +
            listOfNotNull(rarity?.let { "rarities" to listOf(it.toString()) }))
        val filter = MarketFilter(v2, issues)
        val sort = query.one("sort")?.takeIf(String::isNotEmpty) ?: "recommended"
        if (sort !in setOf("recommended", "new", "popular")) issues.add("sort", "invalid", "Unknown sort")
        val (_, limit) = page(v2, issues, 50, 24)
        issues.throwIfAny()
        val items = filtered(filter).sortedWith(MarketFilter.comparator(sort, ::stats)).take(limit)
        buildJsonObject {
            put("items", JsonArray(items.map(::listingJson)))
            put("generatedAt", now().toString())
            put("approximateStats", false)
            put("metrics", metrics(items))
        }
    }

    fun facetsV2(query: Query): JsonObject = synchronized(this) {
        val issues = Issues()
        val filter = MarketFilter(query, issues)
        page(query, issues, 50, 24)
        issues.throwIfAny()
        val all = filtered(filter)
        buildJsonObject {
            put("schemaVersion", 1); put("total", all.size); put("generatedAt", now().toString()); put("facets", MarketFilter.facets(all))
        }
    }

    fun suggestions(query: Query): JsonObject = synchronized(this) {
        val issues = Issues()
        val kind = query.one("kind")
        if (kind !in setOf("weapon", "skin", "tag")) issues.add("kind", "invalid", "kind must be weapon, skin or tag")
        val q = query.one("q").orEmpty().trim().lowercase()
        val limit = query.one("limit")?.toIntOrNull()?.takeIf { it in 1..50 } ?: 12
        issues.throwIfAny()
        val all = listings.values
        val found = when (kind) {
            "weapon" -> catalog.weapons.map { (id, name) -> Triple(id.toString(), name, all.count { id in it.pkg.facts.weaponIds }) }
            "skin" -> catalog.skins.values.map { skin ->
                Triple(skin.id.toString(), skin.name, all.count { listing -> listing.pkg.facts.skinIds.any { catalog.baseSkin(it) == skin.id } })
            }
            else -> all.flatMap { it.tags.map(String::lowercase).distinct() }.groupingBy { it }.eachCount().map { (tag, count) -> Triple(tag, tag, count) }
        }.filter { q.isNotEmpty() && it.second.lowercase().contains(q) }
            .sortedWith(compareByDescending<Triple<String, String, Int>> { it.third }.thenBy { it.second })
            .take(limit)
        buildJsonObject {
            put("schemaVersion", 1); put("kind", kind)
            put("items", JsonArray(found.map { (value, label, count) -> buildJsonObject { put("value", value); put("label", label); put("count", count) } }))
        }
    }

    /** A listing with its verified metrics; each read of the public detail counts as a view. */
    fun detail(id: String, countView: Boolean): JsonObject = synchronized(this) {
        val listing = listingOrThrow(id)
        if (countView) listing.views++
        buildJsonObject { put("listing", listingJson(listing)); put("metrics", metrics(listOf(listing))) }
    }

    fun composition(id: String): JsonObject = synchronized(this) {
        val listing = listingOrThrow(id)
        val facts = listing.pkg.facts
        val body = buildJsonObject {
            put("schemaVersion", 1)
            put("listingId", listing.id)
            put("listingVersion", listing.version)
            put("kind", listing.type)
            put("complete", facts.items.all { it["rarity"] != null })
            put("sourceFingerprint", listing.pkg.sha256)
            put("skinIds", JsonArray(facts.skinIds.map(::JsonPrimitive)))
            put("items", JsonArray(facts.items))
            put("rarityBreakdown", JsonArray(facts.items.mapNotNull { it.int("rarity") }.groupingBy { it }.eachCount().toSortedMap()
                .map { (rarity, count) -> buildJsonObject { put("rarity", rarity); put("count", count) } }))
            put("totals", buildJsonObject {
                put("skins", facts.skinCount); put("stickers", facts.stickers); put("shields", facts.shields); put("charms", facts.charms)
            })
            put("palette", JsonArray(facts.palette.map(::JsonPrimitive)))
            put("tabCount", facts.tabs)
            put("hasBackground", facts.background)
            put("layout", facts.layout ?: "top")
        }
        JsonObject(body + ("signature" to projectionSignature(body)))
    }

    // ---- likes, saves, library --------------------------------------------------------------

    private fun listingId(body: JsonObject): String =
        body.string("listingId")?.takeIf(PACKAGE_ID::matches) ?: throw ApiError(400, "VALIDATION_ERROR", "Invalid listing id", listOf(Issue("listingId", "invalid", "Invalid listing id")))

    private fun flag(body: JsonObject): Boolean =
        body.bool("value") ?: throw ApiError(400, "VALIDATION_ERROR", "value must be a boolean", listOf(Issue("value", "invalid", "value must be a boolean")))

    fun interactions(user: User, id: String): JsonObject = synchronized(this) {
        listingOrThrow(id)
        buildJsonObject { put("listingId", id); put("liked", id in user.likes); put("saved", id in user.library) }
    }

    fun like(user: User, body: JsonObject): JsonObject = synchronized(this) {
        val id = listingId(body).also(::listingOrThrow)
        if (flag(body)) user.likes.putIfAbsent(id, now()) else user.likes.remove(id)
        buildJsonObject { put("liked", id in user.likes) }
    }

    fun save(user: User, body: JsonObject): JsonObject = synchronized(this) {
        val id = listingId(body)
        val value = flag(body)
        val listing = listingOrThrow(id)
        if (value && id !in user.library) changeLibrary(user) { user.library[id] = LibraryEntry(id, listing.version, listingJson(listing), now()) }
        if (!value && id in user.library) changeLibrary(user) { user.library.remove(id) }
        buildJsonObject { put("saved", id in user.library); put("libraryRevision", user.libraryRevision) }
    }

    private fun changeLibrary(user: User, change: () -> Unit) {
        change()
        user.libraryRevision++
        user.libraryUpdatedAt = now()
    }

    fun libraryV1(user: User): JsonObject = synchronized(this) {
        buildJsonObject {
            put("schemaVersion", 1)
            put("userId", user.id)
            put("revision", user.libraryRevision)
            put("entries", JsonArray(user.library.values.map { entry ->
                buildJsonObject {
                    put("listingId", entry.listingId); put("version", entry.version); put("savedAt", entry.savedAt.toString())
                    put("installStatus", entry.installStatus)
                    entry.installedAt?.let { put("installedAt", it.toString()) }
                    entry.failureCode?.let { put("failureCode", it) }
                }
            }))
            put("updatedAt", user.libraryUpdatedAt.toString())
        }
    }

    fun updateLibrary(user: User, body: JsonObject): JsonObject = synchronized(this) {
        val id = listingId(body)
        val action = body.string("action")
        val version = body.int("version")
        val listing = listingOrThrow(id)
        if (action !in setOf("save", "remove", "queue", "installed", "failed")) {
            throw ApiError(400, "VALIDATION_ERROR", "Unknown library action", listOf(Issue("action", "invalid", "Unknown library action")))
        }
        if (version != null && version !in 1..listing.version) {
            throw ApiError(400, "VALIDATION_ERROR", "Unknown listing version", listOf(Issue("version", "invalid", "Unknown listing version")))
        }
        changeLibrary(user) {
            if (action == "remove") { user.library.remove(id); return@changeLibrary }
            val entry = user.library.getOrPut(id) { LibraryEntry(id, listing.version, listingJson(listing), now()) }
            when (action) {
                "queue" -> entry.installStatus = "queued"
                "installed" -> {
                    entry.installStatus = "installed"; entry.installedAt = now(); entry.failureCode = null
                    entry.version = version ?: listing.version
                    if (entry.version == listing.version) entry.snapshot = listingJson(listing)
                }
                "failed" -> { entry.installStatus = "failed"; entry.failureCode = body.string("failureCode")?.take(64) ?: "UNKNOWN" }
            }
        }
        libraryV1(user)
    }

    fun recordApplication(user: User, body: JsonObject): JsonObject = synchronized(this) {
        val listing = listingOrThrow(listingId(body))
        val last = user.applied[listing.id]
        val repeat = last != null && Duration.between(last, now()) < APPLY_DEDUPLICATION
        if (!repeat) listing.applications++
        user.applied[listing.id] = now()
        buildJsonObject { put("recorded", true); put("deduplicated", repeat) }
    }

    fun libraryV2(user: User, query: Query): JsonObject = synchronized(this) {
        val issues = Issues()
        val section = query.one("section") ?: "all"
        if (section !in SECTIONS) issues.add("section", "invalid", "Unknown section")
        val kind = query.one("kind")?.also { if (it !in setOf("skin", "theme")) issues.add("kind", "invalid", "Unknown kind") }
        val sort = query.one("sort") ?: "saved_desc"
        if (sort !in setOf("saved_desc", "updated_desc", "title_asc", "applied_desc")) issues.add("sort", "invalid", "Unknown sort")
        val search = query.one("query")?.trim()?.lowercase().orEmpty()
        val (offset, limit) = page(query, issues, 100, 24)
        issues.throwIfAny()
        val ids = (user.library.keys + user.likes.keys + listings.values.filter { it.authorId == user.id }.map { it.id } + user.applied.keys)
            .distinct().filter { it in listings }
        val items = ids.map { id -> libraryItem(user, listings.getValue(id)) }
        val counts = SECTIONS.associateWith { name -> items.count { name == "all" || name in it.second } }
        val shown = items.filter { (listing, sections) ->
            (section == "all" || section in sections) && (kind == null || listing.type == kind) &&
                (search.isEmpty() || listOf(listing.title, listing.description).any { it.lowercase().contains(search) } || listing.tags.any { it.lowercase().contains(search) })
        }.sortedWith(when (sort) {
            "title_asc" -> compareBy { it.first.title.lowercase() }
            "updated_desc" -> compareByDescending { it.first.updatedAt }
            "applied_desc" -> compareByDescending { user.applied[it.first.id] ?: Instant.EPOCH }
            else -> compareByDescending { user.library[it.first.id]?.savedAt ?: user.likes[it.first.id] ?: Instant.EPOCH }
        })
        buildJsonObject {
            put("schemaVersion", 2)
            put("revision", user.libraryRevision)
            put("items", JsonArray(shown.drop(offset).take(limit).map { (listing, sections) -> libraryItemJson(user, listing, sections) }))
            put("total", shown.size)
            cursorAfter(offset, limit, shown.size)?.let { put("nextCursor", it) }
            put("counts", JsonObject(counts.filterKeys { it != "all" }.mapValues { JsonPrimitive(it.value) } + ("all" to JsonPrimitive(items.size))))
            put("updatedAt", user.libraryUpdatedAt.toString())
        }
    }

    private fun libraryItem(user: User, listing: Listing): Pair<Listing, Set<String>> {
        val entry = user.library[listing.id]
        val sections = buildSet {
            if (entry != null) add("saved")
            if (listing.id in user.likes) add("liked")
            if (listing.authorId == user.id) add("published")
            user.applied[listing.id]?.let { if (Duration.between(it, now()) <= RECENT) add("recent") }
            if (entry != null && entry.version < listing.version) add("updates")
            if (entry?.installStatus == "failed") add("attention")
        }
        return listing to sections
    }

    private fun libraryItemJson(user: User, listing: Listing, sections: Set<String>): JsonObject {
        val entry = user.library[listing.id]
        return buildJsonObject {
            put("id", "listing:${listing.id}")
            put("listingId", listing.id)
            put("source", buildJsonObject { put("kind", "listing"); put("listingId", listing.id) })
            put("pinnedVersion", entry?.version ?: listing.version)
            put("snapshot", buildJsonObject { put("schemaVersion", 1); put("listing", entry?.snapshot ?: listingJson(listing)) })
            put("savedAt", (entry?.savedAt ?: user.likes[listing.id] ?: listing.publishedAt).toString())
            user.applied[listing.id]?.let { put("lastAppliedAt", it.toString()) }
            put("applicationCount", if (listing.id in user.applied) 1 else 0)
            put("availableVersion", listing.version)
            put("availability", if (entry?.installStatus == "failed") "failed" else "available")
            put("sections", JsonArray(sections.sorted().map(::JsonPrimitive)))
            put("saved", "saved" in sections); put("liked", "liked" in sections)
            put("published", "published" in sections); put("private", false)
        }
    }

    // ---- profiles ---------------------------------------------------------------------------

    private fun profileJson(user: User, own: Boolean): JsonObject {
        val published = listings.values.filter { it.authorId == user.id }
        val stats = published.map(::stats)
        val showStats = own || user.showStats
        return buildJsonObject {
            put("schemaVersion", 1)
            put("id", user.id)
            put("displayName", user.displayName)
            user.username?.let { put("username", it) }
            put("bio", user.bio)
            put("privacy", buildJsonObject {
                put("visibility", user.visibility); put("discoverable", user.discoverable)
                put("showStats", user.showStats); put("showPublishedListings", user.showPublishedListings)
            })
            put("joinedAt", user.joinedAt.toString())
            put("updatedAt", user.updatedAt.toString())
            put("publishedListingIds", JsonArray(if (own || user.showPublishedListings) published.map { JsonPrimitive(it.id) } else emptyList()))
            put("likedListingIds", JsonArray(if (own) user.likes.keys.map(::JsonPrimitive) else emptyList()))
            put("stats", buildJsonObject {
                put("publications", if (showStats) published.size else 0)
                put("likes", if (showStats) stats.sumOf { it.likes } else 0)
                put("saves", if (showStats) stats.sumOf { it.saves } else 0)
                put("applications", if (showStats) stats.sumOf { it.applications } else 0)
            })
            if (own) put("runtimeSeconds", runtimeTotal(user))
        }
    }

    fun me(user: User): JsonObject = synchronized(this) {
        buildJsonObject {
            put("profile", profileJson(user, own = true))
            put("settings", buildJsonObject {
                put("language", "ru"); put("theme", "obsidian"); put("accent", "#FF4FA3FF"); put("reducedMotion", false); put("autoSync", true)
            })
            put("runtimeSeconds", runtimeTotal(user))
            put("libraryRevision", user.libraryRevision)
            put("libraryItems", user.library.size)
            put("access", buildJsonObject {
                put("role", user.role); put("betaEligible", user.betaEligible); put("publicStaffBadge", user.role in setOf("owner", "admin", "moderator"))
            })
        }
    }

    fun updateMe(user: User, body: JsonObject): JsonObject = synchronized(this) {
        val issues = Issues()
        val bio = body["bio"]?.let { value ->
            (value as? JsonPrimitive)?.takeIf { it.isString }?.content
                ?.takeIf { text -> text.length <= 280 && text.none { it.isISOControl() && it != '\n' } }
                ?: issues.add("bio", "invalid", "Bio must be up to 280 characters without control characters").let { null }
        }
        val privacy = body["privacy"]?.let { it as? JsonObject ?: issues.add("privacy", "invalid", "privacy must be an object").let { null } }
        val visibility = privacy?.get("visibility")?.let { value ->
            (value as? JsonPrimitive)?.content?.takeIf { it in setOf("public", "private") }
                ?: issues.add("privacy.visibility", "invalid", "Visibility must be public or private").let { null }
        }
        val flags = listOf("discoverable", "showStats", "showPublishedListings").associateWith { name ->
            privacy?.get(name)?.let { privacy.bool(name) ?: issues.add("privacy.$name", "invalid", "$name must be a boolean").let { null } }
        }
        if (body["bio"] == null && privacy == null) issues.add("body", "empty", "Nothing to update")
        issues.throwIfAny()
        bio?.let { user.bio = it.trim() }
        visibility?.let { user.visibility = it }
        flags["discoverable"]?.let { user.discoverable = it }
        flags["showStats"]?.let { user.showStats = it }
        flags["showPublishedListings"]?.let { user.showPublishedListings = it }
        user.updatedAt = now()
        JsonObject(me(user).filterKeys { it in setOf("profile", "settings", "runtimeSeconds", "access") })
    }

    fun searchProfiles(query: Query): JsonObject = synchronized(this) {
        val q = query.one("q")?.trim()?.lowercase().orEmpty()
        val limit = query.one("limit")?.toIntOrNull()?.takeIf { it in 1..50 }
            ?: throw ApiError(400, "VALIDATION_ERROR", "limit must be in 1..50", listOf(Issue("limit", "invalid", "limit must be in 1..50")))
        val found = users.values.filter { it.visibility == "public" && it.discoverable }
            .filter { q.isEmpty() || it.displayName.lowercase().contains(q) || it.username.orEmpty().lowercase().contains(q) }
            .sortedBy { it.displayName.lowercase() }
        buildJsonObject {
            put("items", JsonArray(found.take(limit).map { user ->
                buildJsonObject {
                    put("id", user.id); put("displayName", user.displayName)
                    user.username?.let { put("username", it) }
                    put("updatedAt", user.updatedAt.toString())
                }
            }))
            put("generatedAt", now().toString())
        }
    }

    fun publicProfile(id: String): JsonObject = synchronized(this) {
        val user = users[id]?.takeIf { it.visibility == "public" } ?: throw ApiError(404, "PROFILE_NOT_FOUND", "Profile not found")
        buildJsonObject { put("profile", profileJson(user, own = false)) }
    }

    // ---- runtime ----------------------------------------------------------------------------

    private fun runtimeTotal(user: User) = user.windowsSeconds + user.runs.values.sumOf { it.credited }

    fun runtimeSummary(user: User): JsonObject = synchronized(this) {
        val androidLast = user.runs.values.maxOfOrNull { it.acceptedAt }
        buildJsonObject {
            put("schemaVersion", 1)
            put("totalSeconds", runtimeTotal(user))
            put("confirmedAt", now().toString())
            put("platforms", buildJsonObject {
                put("windows", buildJsonObject { put("seconds", user.windowsSeconds); user.windowsLastActiveAt?.let { put("lastActiveAt", it.toString()) } })
                put("android", buildJsonObject { put("seconds", user.runs.values.sumOf { it.credited }); androidLast?.let { put("lastActiveAt", it.toString()) } })
            })
        }
    }

    /**
     * A run reports its running total; what it gains since its last report is credited up to the
     * wall-clock time that passed (plus a minute of slack). A repeated report is a duplicate; an
     * older sequence, a closed run or another client conflicts.
     */
    fun reportRun(user: User, runId: String, body: JsonObject): JsonObject = synchronized(this) {
        val issues = Issues()
        val client = body.string("clientInstanceId").orEmpty()
        if (!Regex("^[A-Za-z0-9][A-Za-z0-9_-]{7,127}$").matches(client)) issues.add("clientInstanceId", "invalid", "Invalid client instance id")
        if (body.string("platform") != "android") issues.add("platform", "invalid", "Only android runs are reported here")
        val sequence = body.int("sequence")?.takeIf { it >= 0 } ?: issues.add("sequence", "invalid", "Invalid sequence").let { 0 }
        val active = (body["activeSeconds"] as? JsonPrimitive)?.content?.toLongOrNull()?.takeIf { it in 0..31_536_000 }
            ?: issues.add("activeSeconds", "invalid", "Invalid duration").let { 0L }
        val closed = body.bool("closed") ?: issues.add("closed", "invalid", "closed must be a boolean").let { false }
        issues.throwIfAny()
        val run = user.runs[runId]
        val duplicate = run != null && run.sequence == sequence && run.activeSeconds == active && run.closed == closed
        if (run != null && !duplicate) {
            if (run.clientInstanceId != client) throw ApiError(409, "RUNTIME_RUN_CONFLICT", "Run belongs to another client")
            if (run.closed) throw ApiError(409, "RUNTIME_RUN_CLOSED", "Run is already closed")
            if (sequence <= run.sequence || active < run.activeSeconds) throw ApiError(409, "RUNTIME_SEQUENCE_CONFLICT", "Report is older than the last one")
        }
        val accepted = when {
            duplicate -> run
            run == null -> RuntimeRun(client, sequence, active, active.coerceAtMost(MAX_FIRST_REPORT), closed, now()).also { user.runs[runId] = it }
            else -> run.apply {
                val allowed = Duration.between(acceptedAt, now()).seconds + 60
                credited += (active - activeSeconds).coerceAtMost(allowed)
                this.sequence = sequence; activeSeconds = active; this.closed = closed; acceptedAt = now()
            }
        }
        buildJsonObject {
            put("schemaVersion", 1)
            put("run", buildJsonObject {
                put("runId", runId); put("sequence", accepted.sequence); put("activeSeconds", accepted.activeSeconds)
                put("creditedSeconds", accepted.credited); put("closed", accepted.closed); put("duplicate", duplicate)
                put("acceptedAt", accepted.acceptedAt.toString())
            })
            put("summary", runtimeSummary(user))
        }
    }

    // ---- publish and edit -------------------------------------------------------------------

    private fun readMedia(value: JsonElement?, path: String, issues: Issues, existing: List<Media>, listingId: String, version: Int): List<Media> {
        val items = value as? JsonArray ?: return emptyList<Media>().also { if (value != null) issues.add(path, "invalid", "media must be an array") }
        if (items.size > 5) issues.add(path, "too_many", "One cover and up to four gallery images")
        val media = items.mapIndexedNotNull { index, element ->
            val at = "$path[$index]"
            val item = element as? JsonObject ?: return@mapIndexedNotNull issues.add(at, "invalid", "Invalid image").let { null }
            val kind = item.string("kind")
            val mime = item.string("mimeType")
            val width = item.int("width") ?: 0
            val height = item.int("height") ?: 0
            val assetId = item.string("assetId")
            if (kind !in setOf("cover", "gallery")) issues.add("$at.kind", "invalid", "Image kind must be cover or gallery")
            if (mime !in MIME_EXTENSIONS) issues.add("$at.mimeType", "invalid", "Image must be PNG, JPEG or WebP")
            if (width !in 64..4096 || height !in 64..4096) issues.add("$at.width", "invalid", "Image size must be 64 to 4096 px")
            if (assetId != null && !PACKAGE_ID.matches(assetId)) issues.add("$at.assetId", "invalid", "Invalid asset id")
            existing.firstOrNull { assetId != null && it.id == assetId && it.mimeType == mime }?.let { kept ->
                return@mapIndexedNotNull Media(kept.id, kind ?: kept.kind, kept.mimeType, kept.width, kept.height, kept.sha256, kept.urlPath)
            }
            val bytes = runCatching { Base64.getDecoder().decode(item.string("dataBase64").orEmpty()) }.getOrNull()
            if (bytes == null || bytes.size !in 64..4 * 1024 * 1024 || !imageMatches(bytes, mime)) {
                issues.add("$at.dataBase64", "invalid", "Image data does not match its type"); return@mapIndexedNotNull null
            }
            val id = assetId ?: "img_${sha256Hex(bytes).take(16)}"
            val urlPath = "/sysano-market/media/releases/download/$listingId-v$version/$id${MIME_EXTENSIONS[mime]}"
            files[urlPath] = mime!! to bytes
            Media(id, kind.orEmpty(), mime, width, height, sha256Hex(bytes), urlPath)
        }
        if (media.count { it.kind == "cover" } > 1) issues.add(path, "too_many", "Only one cover")
        if (media.count { it.kind == "gallery" } > 4) issues.add(path, "too_many", "At most four gallery images")
        if (media.map { it.id }.toSet().size != media.size) issues.add(path, "duplicate", "An image is listed twice")
        return media
    }

    private fun imageMatches(bytes: ByteArray, mime: String?) = when (mime) {
        "image/png" -> bytes.copyOfRange(0, 8).contentEquals(byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A))
        "image/jpeg" -> bytes[0] == 0xFF.toByte() && bytes[1] == 0xD8.toByte() && bytes[2] == 0xFF.toByte()
        "image/webp" -> String(bytes, 0, 4) == "RIFF" && String(bytes, 8, 4) == "WEBP"
        else -> false
    }

    private fun readText(value: JsonObject, key: String, path: String, range: IntRange, issues: Issues): String? =
        value.string(key)?.trim()?.takeIf { it.length in range && it.none(Char::isISOControl) }
            ?: issues.add(path, "invalid", "Must be ${range.first} to ${range.last} characters").let { null }

    private fun readTags(value: JsonElement?, path: String, issues: Issues): List<String>? {
        val tags = (value as? JsonArray)?.map { (it as? JsonPrimitive)?.takeIf { p -> p.isString }?.content.orEmpty() }
            ?: return issues.add(path, "invalid", "tags must be an array of strings").let { null }
        if (tags.size > 12 || tags.distinct().size != tags.size) issues.add(path, "invalid", "Up to 12 unique tags")
        tags.forEachIndexed { index, tag -> if (!TAG.matches(tag)) issues.add("$path[$index]", "invalid", "Tag has characters that are not allowed") }
        return tags
    }

    /** Publishes a listing; a retry with the same Idempotency-Key and body returns the same listing. */
    fun publish(user: User, body: JsonObject, idempotencyKey: String?): JsonObject = synchronized(this) {
        if (idempotencyKey == null || !Regex("^[A-Za-z0-9._~-]{16,128}$").matches(idempotencyKey)) {
            throw ApiError(400, "IDEMPOTENCY_KEY_REQUIRED", "A valid Idempotency-Key header is required")
        }
        val bodyHash = sha256Hex(canonical(body).encodeToByteArray())
        publishKeys["${user.id}|$idempotencyKey"]?.let { (hash, id) ->
            if (hash != bodyHash) throw ApiError(409, "IDEMPOTENCY_KEY_REUSED", "This Idempotency-Key was used for another request")
            return@synchronized buildJsonObject { put("listing", listingJson(listingOrThrow(id))) }
        }
        val issues = Issues()
        val input = body["listing"] as? JsonObject ?: JsonObject(emptyMap()).also { issues.add("listing", "required", "listing is required") }
        val title = readText(input, "title", "listing.title", 1..80, issues)
        val description = readText(input, "description", "listing.description", 1..1200, issues)
        val tags = readTags(input["tags"], "listing.tags", issues)
        val listingClass = input.string("class")?.takeIf { it in CLASSES } ?: issues.add("listing.class", "invalid", "Unknown class").let { null }
        val compatibility = input["compatibility"] as? JsonObject
        if (compatibility == null || listOf("gameBuildMin", "gameBuildMax", "loaderVersionMin", "overlayVersionMin").any { compatibility.string(it).isNullOrBlank() } ||
            (compatibility["architectures"] as? JsonArray).isNullOrEmpty()
        ) issues.add("listing.compatibility", "invalid", "Compatibility is incomplete")
        val root = body["package"]
        val facts = catalog.readPackage(root, "package", issues)
        if (facts != null && input.string("type") != facts.type) issues.add("listing.type", "mismatch", "Type does not match the package")
        val id = "lst_" + token().take(20).lowercase().replace('-', 'x').replace('_', 'x')
        val media = readMedia(body["media"], "media", issues, emptyList(), id, 1)
        issues.throwIfAny()
        val sourceId = (root as JsonObject).string("id")!!
        val bytes = root.toString().encodeToByteArray()
        listings.values.firstOrNull { it.authorId == user.id && it.sourceId == sourceId }?.let { existing ->
            if (existing.pkg.sha256 != sha256Hex(bytes)) {
                throw ApiError(409, "DUPLICATE_SOURCE_MISMATCH", "This config is already published with another package")
            }
            publishKeys["${user.id}|$idempotencyKey"] = bodyHash to existing.id
            return@synchronized buildJsonObject { put("listing", listingJson(existing)) }
        }
        val at = now()
        val listing = Listing(
            id = id, type = facts!!.type, authorId = user.id, sourceId = sourceId, publishedAt = at, version = 1, title = title!!,
            description = description!!, tags = tags!!, listingClass = listingClass!!, compatibility = compatibility!!, media = media,
            pkg = storePackage(id, 1, bytes, facts), updatedAt = at,
        )
        listings[id] = listing
        publishKeys["${user.id}|$idempotencyKey"] = bodyHash to id
        buildJsonObject { put("listing", listingJson(listing)) }
    }

    /** Edits the author's own listing; each edit is a new version (the package stays). */
    fun edit(user: User, id: String, body: JsonObject): JsonObject = synchronized(this) {
        val listing = listingOrThrow(id)
        if (listing.authorId != user.id) throw ApiError(403, "FORBIDDEN", "Only the author can edit this listing")
        val issues = Issues()
        val title = body["title"]?.let { readText(body, "title", "title", 1..80, issues) }
        val description = body["description"]?.let { readText(body, "description", "description", 1..1200, issues) }
        val tags = body["tags"]?.let { readTags(it, "tags", issues) }
        val listingClass = body["class"]?.let { body.string("class")?.takeIf { it in CLASSES } ?: issues.add("class", "invalid", "Unknown class").let { null } }
        val media = body["media"]?.let { readMedia(it, "media", issues, listing.media, id, listing.version + 1) }
        if (listOf("title", "description", "tags", "class", "media").none { it in body }) issues.add("body", "empty", "Nothing to update")
        issues.throwIfAny()
        title?.let { listing.title = it }
        description?.let { listing.description = it }
        tags?.let { listing.tags = it }
        listingClass?.let { listing.listingClass = it }
        media?.let { listing.media = it }
        listing.version++
        listing.pkg = storePackage(id, listing.version, listing.pkg.bytes, listing.pkg.facts)
        listing.updatedAt = now()
        buildJsonObject { put("listing", listingJson(listing)); put("metrics", metrics(listOf(listing))) }
    }

    // ---- private shares ---------------------------------------------------------------------

    /** Stands in for an owner sharing a package privately: checks it and returns the share link. */
    fun createShare(packageJson: String): PrivateShareLink = synchronized(this) {
        val root = json.parseToJsonElement(packageJson)
        val issues = Issues()
        val facts = catalog.readPackage(root, "package", issues)
        issues.throwIfAny()
        root as JsonObject
        val card = buildJsonObject {
            put("schemaVersion", 1); put("type", facts!!.type); put("title", root.string("title")!!.trim())
            put("description", root.string("description").orEmpty().take(1200))
            put("tags", JsonArray((root["tags"] as? JsonArray).orEmpty().mapNotNull { (it as? JsonPrimitive)?.content?.takeIf(TAG::matches) }.take(12).map(::JsonPrimitive)))
            put("hasCover", false); put("galleryCount", 0)
        }
        val secret = token()
        val share = PrivateShare("shr_" + token(), sha256Hex(secret.encodeToByteArray()), facts!!.schema, packageJson.encodeToByteArray(), card)
        shares[share.id] = share
        PrivateShareLink(share.id, secret)
    }

    fun exchangeShare(shareId: String, body: JsonObject, idempotencyKey: String?): JsonObject = synchronized(this) {
        if (idempotencyKey == null) throw ApiError(400, "IDEMPOTENCY_KEY_REQUIRED", "Idempotency-Key header is required")
        val share = shares[shareId]
        val secret = body.string("secret").orEmpty()
        if (share == null || !java.security.MessageDigest.isEqual(share.secretHash.encodeToByteArray(), sha256Hex(secret.encodeToByteArray()).encodeToByteArray())) {
            throw ApiError(404, "SHARE_NOT_FOUND", "Share link is invalid")
        }
        if (share.redeemed) throw ApiError(410, "SHARE_ALREADY_REDEEMED", "This share was already opened")
        share.receipts[idempotencyKey]?.let { return@synchronized receipts.getValue(it).body }
        val receiptId = "rcpt_" + token()
        val expiresAt = now().plus(RECEIPT_TTL)
        val receipt = buildJsonObject {
            put("schemaVersion", 1); put("receiptId", receiptId); put("expiresAt", expiresAt.toString())
            put("card", share.card); put("openUrl", "sysano://open?receipt=$receiptId")
        }
        receipts[receiptId] = Receipt(receiptId, share.id, expiresAt, receipt, "prv_" + token())
        share.receipts[idempotencyKey] = receiptId
        receipt
    }

    /** Hands out a share's package once; only a retry with the same Idempotency-Key gets it again. */
    fun redeem(receiptId: String, idempotencyKey: String?): Triple<ByteArray, String, Map<String, String>> = synchronized(this) {
        if (idempotencyKey == null) throw ApiError(400, "IDEMPOTENCY_KEY_REQUIRED", "Idempotency-Key header is required")
        val receipt = receipts[receiptId] ?: throw ApiError(404, "RECEIPT_NOT_FOUND", "Receipt not found")
        val share = shares.getValue(receipt.shareId)
        if (receipt.redeemedWith != idempotencyKey) {
            if (share.redeemed) throw ApiError(410, "SHARE_ALREADY_REDEEMED", "This share was already redeemed")
            if (!receipt.expiresAt.isAfter(now())) throw ApiError(410, "RECEIPT_EXPIRED", "Receipt has expired")
            share.redeemed = true
            receipt.redeemedWith = idempotencyKey
        }
        Triple(share.bytes, "application/json", mapOf(
            "X-SysaNo-Package-Id" to receipt.packageId,
            "X-SysaNo-Package-Schema" to share.schema,
            "X-SysaNo-Package-SHA256" to sha256Hex(share.bytes),
            "X-SysaNo-Signature" to sign(share.bytes),
            "X-SysaNo-Signature-Algorithm" to "Ed25519",
            "X-SysaNo-Signature-Key-Id" to keyId,
        ))
    }

    companion object {
        const val BOT = "SysanoStandInBot"
        val SIGN_IN_TTL: Duration = Duration.ofMinutes(10)
        val ACCESS_TTL: Duration = Duration.ofMinutes(15)
        val REFRESH_TTL: Duration = Duration.ofDays(30)
        val RECEIPT_TTL: Duration = Duration.ofMinutes(10)
        val APPLY_DEDUPLICATION: Duration = Duration.ofHours(1)
        val RECENT: Duration = Duration.ofDays(30)
        const val MAX_FIRST_REPORT = 300L
        val SECTIONS = listOf("all", "saved", "liked", "published", "private", "recent", "updates", "attention")
        val CLASSES = setOf("auto", "budget", "medium", "expensive")
        val RARITY_NAMES = listOf("common", "uncommon", "rare", "epic", "legendary", "arcane", "nameless")
        val MIME_EXTENSIONS = mapOf("image/png" to ".png", "image/jpeg" to ".jpg", "image/webp" to ".webp")
        val TAG = Regex("^[\\p{L}\\p{N}][\\p{L}\\p{N}_-]{0,23}$")
    }
}
