package com.sysano.loader.data.market

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.sysano.loader.data.TestBackend
import com.sysano.loader.data.jsonResponse
import com.sysano.loader.data.listingJson
import com.sysano.loader.data.Routes
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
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
/** Listing pages against servers the stand-in can't play: pages past the seed's size, and a server without v2 routes. */
class MarketRepositoryTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val routes = Routes()
    private val backend = TestBackend(context, routes)
    private val market = MarketRepository(backend.api, backend.publicApi, backend.database.marketCache(), backend.json)

    @After
    fun close() {
        backend.close()
    }

    @Test
    fun listFiltersPagesAndServesCacheWhenOffline() = runBlocking {
        // Each request is checked for the normalized query first. The cursor then picks the page:
        // none gives page one, "c2" gives page two, and anything else gives 400.
        routes["GET /v2/listings"] = { request ->
            val url = request.requestUrl!!
            assertEquals("Red", url.queryParameter("q"))
            assertEquals("skin", url.queryParameter("type"))
            assertEquals("2,5", url.queryParameter("rarities"))
            assertEquals("a,b", url.queryParameter("tags"))
            assertEquals("new", url.queryParameter("sort"))
            assertEquals("24", url.queryParameter("limit"))
            when (url.queryParameter("cursor")) {
                // Page one holds two of three items, points on to "c2", and carries a like count
                // for lst-1 only in its metrics block.
                null -> jsonResponse(
                    """{"schemaVersion":2,"items":[${listingJson("lst-1")},${listingJson("lst-2")}],"total":3,""" +
                        """"generatedAt":"2026-01-01T00:00:00Z","nextCursor":"c2",""" +
                        """"metrics":{"verified":true,"items":[{"listingId":"lst-1","likes":7}]}}""",
                )
                "c2" -> jsonResponse("""{"schemaVersion":2,"items":[${listingJson("lst-3")}],"total":3,"generatedAt":"2026-01-01T00:00:00Z"}""")
                else -> MockResponse().setResponseCode(400)
            }
        }
        // Worked example: " Red " is trimmed to "Red". The rarities {5, 2, 9} are sent as "2,5",
        // sorted and without 9. The tags "b, a,a" become "a,b", trimmed, deduplicated and sorted.
        // The limit of 24 is not set here.
        val query = MarketQuery(search = " Red ", type = "skin", rarities = setOf(5, 2, 9), tags = "b, a,a", sort = "new")

        val first = market.list(query)
        assertEquals(listOf("lst-1", "lst-2"), first.items.map { it.id })
        // The listing JSON holds no likes of 7; the value comes from the page's metrics.
        assertEquals(7, first.items.first().stats.likes)
        assertEquals(3, first.total)
        val second = market.list(query, first.nextCursor)
        assertEquals(listOf("lst-3"), second.items.map { it.id })
        // Page two has no nextCursor, so paging ends after it.
        assertEquals(null, second.nextCursor)

        // From here the routes stop answering, so only pages fetched earlier can be returned.
        routes.online = false
        val cached = market.list(query, "c2")
        assertTrue(cached.fromCache)
        assertEquals(listOf("lst-3"), cached.items.map { it.id })
        try {
            // A different search has no cached page, so the network failure reaches the caller as
            // an IOException.
            market.list(query.copy(search = "blue"))
            fail("nothing cached for another search")
        } catch (expected: java.io.IOException) {
        }
    }

    @Test
    fun legacyFallbackOn404AsksForTheNextPage() = runBlocking {
        // Every v2 listing request gets 404, so each page, the first and the next, must go to v1.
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
        // A page taken from v1 reports that v2 is missing.
        assertFalse(first.v2Available)
        assertEquals(listOf("lst-1"), first.items.map { it.id })
        // The v1 cursor "p2" goes back through the same list call and still reaches v1.
        val second = market.list(query, first.nextCursor)
        assertEquals(listOf("lst-2"), second.items.map { it.id })
    }
}
