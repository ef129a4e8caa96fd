package com.sysano.loader.data.market

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.sysano.loader.data.TestBackend
import com.sysano.loader.data.jsonResponse
import com.sysano.loader.data.listingJson
import com.sysano.loader.data.network.ApiException
import com.sysano.loader.data.network.ListingEditRequest
import com.sysano.loader.data.Routes
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MarketRepositoryTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val server = MockWebServer()
    private val routes = Routes()
    private val backend by lazy {
        server.dispatcher = routes
        TestBackend(context, server)
    }
    private val market by lazy { MarketRepository(backend.api, backend.publicApi, backend.database.marketCache(), backend.json) }

    @After
    fun close() {
        backend.database.close()
        context.deleteDatabase("sysano-public-cache.db")
        server.shutdown()
    }

    @Test
    fun listFiltersPagesAndServesCacheWhenOffline() = runBlocking {
        routes["GET /v2/listings"] = { request ->
            val url = request.requestUrl!!
            assertEquals("Red", url.queryParameter("q"))
            assertEquals("skin", url.queryParameter("type"))
            assertEquals("2,5", url.queryParameter("rarities"))
            assertEquals("a,b", url.queryParameter("tags"))
            assertEquals("new", url.queryParameter("sort"))
            assertEquals("24", url.queryParameter("limit"))
            when (url.queryParameter("cursor")) {
                null -> jsonResponse(
                    """{"schemaVersion":2,"items":[${listingJson("lst-1")},${listingJson("lst-2")}],"total":3,""" +
                        """"generatedAt":"2026-01-01T00:00:00Z","nextCursor":"c2",""" +
                        """"metrics":{"verified":true,"items":[{"listingId":"lst-1","likes":7}]}}""",
                )
                "c2" -> jsonResponse("""{"schemaVersion":2,"items":[${listingJson("lst-3")}],"total":3,"generatedAt":"2026-01-01T00:00:00Z"}""")
                else -> MockResponse().setResponseCode(400)
            }
        }
        val query = MarketQuery(search = " Red ", type = "skin", rarities = setOf(5, 2, 9), tags = "b, a,a", sort = "new")

        val first = market.list(query)
        assertEquals(listOf("lst-1", "lst-2"), first.items.map { it.id })
        assertEquals(7, first.items.first().stats.likes)
        assertEquals(3, first.total)
        val second = market.list(query, first.nextCursor)
        assertEquals(listOf("lst-3"), second.items.map { it.id })
        assertEquals(null, second.nextCursor)

        routes.online = false
        val cached = market.list(query, "c2")
        assertTrue(cached.fromCache)
        assertEquals(listOf("lst-3"), cached.items.map { it.id })
        try {
            market.list(query.copy(search = "blue"))
            fail("nothing cached for another search")
        } catch (expected: java.io.IOException) {
        }
    }

    @Test
    fun legacyFallbackOn404AsksForTheNextPage() = runBlocking {
        routes["GET /v2/listings"] = { MockResponse().setResponseCode(404) }
        routes["GET /v1/listings"] = { request ->
            val url = request.requestUrl!!
            assertEquals("red", url.queryParameter("q"))
            assertEquals("uncommon", url.queryParameter("rarity"))
            assertEquals("popular", url.queryParameter("sort"))
            when (url.queryParameter("cursor")) {
                null -> jsonResponse("""{"items":[${listingJson("lst-1")}],"generatedAt":"2026-01-01T00:00:00Z","nextCursor":"p2"}""")
                "p2" -> jsonResponse("""{"items":[${listingJson("lst-2")}],"generatedAt":"2026-01-01T00:00:00Z"}""")
                else -> MockResponse().setResponseCode(400)
            }
        }
        val query = MarketQuery(search = "red", rarities = setOf(2), sort = "popular")

        val first = market.list(query)
        assertFalse(first.v2Available)
        assertEquals(listOf("lst-1"), first.items.map { it.id })
        val second = market.list(query, first.nextCursor)
        assertEquals(listOf("lst-2"), second.items.map { it.id })
    }

    @Test
    fun detailAndCompositionAndCachedDetailOffline() = runBlocking {
        routes["GET /v1/listings/lst-1"] = {
            jsonResponse("""{"listing":${listingJson("lst-1")},"metrics":{"verified":true,"items":[{"listingId":"lst-1","saves":4}]}}""")
        }
        routes["GET /v1/listings/lst-1/composition"] = {
            jsonResponse(
                """{"schemaVersion":1,"listingId":"lst-1","listingVersion":2,"kind":"skin","complete":true,"skinIds":[44,45],""" +
                    """"signature":{"algorithm":"Ed25519","keyId":"market-2026-01","value":"sig"}}""",
            )
        }
        val detail = market.detail("lst-1")
        assertFalse(detail.fromCache)
        assertEquals(4, detail.listing.stats.saves)
        assertEquals(listOf(44, 45), market.composition("lst-1").skinIds)

        routes.online = false
        val cached = market.detail("lst-1")
        assertTrue(cached.fromCache)
        assertEquals("Listing lst-1", cached.listing.title)
    }

    @Test
    fun publishSendsPortablePackageNormalizedTagsAndIdempotencyKey() = runBlocking {
        var sent: RecordedRequest? = null
        routes["POST /v1/publish"] = { request ->
            sent = request
            jsonResponse("""{"listing":${listingJson("lst-9", "Red set")}}""")
        }
        val key = newPublishIdempotencyKey()
        val listing = market.publish(draft(tags = listOf("#Cat, Dark__Red", "cat neon"), key = key))

        assertEquals("lst-9", listing.id)
        val request = sent!!
        assertEquals(key, request.getHeader("Idempotency-Key"))
        assertEquals("Bearer access-1", request.getHeader("Authorization"))
        val body = backend.json.parseToJsonElement(request.body.readUtf8()).jsonObject
        val input = body.getValue("listing").jsonObject
        assertEquals(listOf("cat", "dark_red", "neon"), input.getValue("tags").jsonArray.map { it.jsonPrimitive.content })
        assertEquals("0.31.2", input.getValue("compatibility").jsonObject.getValue("gameBuildMin").jsonPrimitive.content)
        // The exported overlay config goes out as the portable SkinConfigV2.
        val pack = body.getValue("package").jsonObject
        assertEquals("0.31.2", pack.getValue("game").jsonObject.getValue("build").jsonPrimitive.content)
        val target = pack.getValue("replacements").jsonArray.single().jsonObject.getValue("target").jsonObject
        assertEquals(44, target.getValue("skinId").jsonPrimitive.int)
        assertEquals(5, target.getValue("stickers").jsonArray.single().jsonObject.getValue("itemId").jsonPrimitive.int)
    }

    @Test
    fun publishValidationErrorBecomesItsMessage() = runBlocking {
        routes["POST /v1/publish"] = {
            jsonResponse(
                """{"error":{"code":"VALIDATION_ERROR","message":"listing.title: too short","requestId":"req-1",""" +
                    """"details":{"issues":[{"path":"listing.title","code":"too_small","message":"too short"}]}}}""",
                422,
            )
        }
        try {
            market.publish(draft(tags = listOf("cat"), key = newPublishIdempotencyKey()))
            fail("validation error expected")
        } catch (error: ApiException) {
            assertEquals(
                "VALIDATION_ERROR: Проверьте название — это поле не соответствует формату Market requestId=req-1",
                error.message,
            )
        }
    }

    @Test
    fun editSendsTheChangeAndCachesTheResult() = runBlocking {
        routes["PATCH /v1/listings/lst-1"] = { request ->
            val body = backend.json.parseToJsonElement(request.body.readUtf8()).jsonObject
            assertEquals("New title", body.getValue("title").jsonPrimitive.content)
            jsonResponse("""{"listing":${listingJson("lst-1", "New title", tags = listOf("cat"))}}""")
        }
        assertEquals("New title", market.editListing("lst-1", ListingEditRequest(title = "New title", tags = listOf("cat"))).title)
        try {
            market.editListing("lst-1", ListingEditRequest(tags = listOf("Bad Tag")))
            fail("a tag outside the publish rule is refused before sending")
        } catch (expected: IllegalArgumentException) {
        }

        routes.online = false
        assertEquals("New title", market.detail("lst-1").listing.title)
    }

    private fun draft(tags: List<String>, key: String) = PublishDraft(
        packageJson = OVERLAY_SKIN,
        title = "Red set",
        description = "A red set",
        tags = tags,
        listingClass = "budget",
        idempotencyKey = key,
    )

    private companion object {
        // A skin config as SysaNo exports it: the installed form, with the overlay's placeholder slot.
        val OVERLAY_SKIN =
            """{"author":{"displayName":"Alpha","id":"prf_alpha"},"createdAt":"2026-01-01T00:00:00Z","gameBuild":"0.31.2",""" +
                """"id":"local-skin-1","kind":"skinConfig","name":"Red set","replacements":[{"charm":0,"collection":0,"itemId":0,""" +
                """"newSkinId":44,"originalSkinId":0,"originalSkinName":"","patternSeed":3,"quantity":0,"rarity":2,""" +
                """"shields":[0,0,0,0,0],"skinName":"Skin 44","slotIndex":-1,"statTrackValue":0,"stickers":[5,0,0,0,0],""" +
                """"weaponId":12,"weaponName":"Item 12"}],"schemaVersion":2,"updatedAt":"2026-01-02T00:00:00Z","visualGold":0,"visualSilver":0}"""
    }
}
