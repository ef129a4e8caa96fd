/*
 * Tests LibraryRepository against a MockWebServer that answers through Routes, using TestBackend's
 * constructor that stores a session for prf_alpha and answers its refresh call. The first test
 * reads a v2 library page, fetches the listing only for items without a snapshot, and serves the
 * same page from the cache once the server drops connections. The second test answers v2 with 404
 * so the repository falls back to v1. It checks local sorting by each LibrarySort and the liked
 * and published flags taken from /v1/me.
 */
package com.sysano.loader.data.library

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.sysano.loader.data.Routes
import com.sysano.loader.data.TestBackend
import com.sysano.loader.data.jsonResponse
import com.sysano.loader.data.listingJson
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LibraryRepositoryTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Routes records each request as "METHOD /path"; an unrouted request gets status 599 with the
     * route as its body.
     */
    private val routes = Routes()
    private val backend = TestBackend(context, routes)
    // Built as AppContainer builds it.
    private val library =
        LibraryRepository(ApiLibraryRemote(backend.api), backend.database.libraryCache(), backend.json, backend.api::currentProfileId)

    @After
    fun close() {
        backend.close()
    }

    @Test
    fun sectionPageIsHydratedCachedAndServedOffline() = runBlocking {
        // The query maps SAVED to "saved" and NAME to "title_asc", and the search " Dark " is sent
        // trimmed as "Dark".
        routes["GET /v2/library"] = { request ->
            val url = request.requestUrl!!
            assertEquals("saved", url.queryParameter("section"))
            assertEquals("title_asc", url.queryParameter("sort"))
            assertEquals("Dark", url.queryParameter("query"))
            jsonResponse(
                """{"schemaVersion":2,"revision":5,"total":2,"items":[""" +
                    """{"id":"it-1","listingId":"lst-1","savedAt":"2026-01-03T00:00:00Z"},""" +
                    """{"id":"it-2","listingId":"lst-2","snapshot":{"listing":${listingJson("lst-2")}}}]}""",
            )
        }
        // Only lst-1 needs this; lst-2 arrives with a listing snapshot.
        routes["GET /v1/listings/lst-1"] = { jsonResponse("""{"listing":${listingJson("lst-1", "Hydrated")}}""") }
        val query = LibraryQuery(section = LibrarySection.SAVED, search = " Dark ", sort = LibrarySort.NAME)

        val page = library.page(query)
        assertFalse(page.fromCache)
        assertEquals(5, page.revision)
        // lst-1 takes its title from the fetched listing, and lst-2 keeps listingJson's default
        // title "Listing lst-2".
        assertEquals(listOf("Hydrated", "Listing lst-2"), page.items.map { it.listing?.title })
        assertTrue(page.items.all { it.saved })
        // Only the card without its listing cost a request.
        assertEquals(listOf("GET /v1/listings/lst-1"), routes.hits.filter { it.startsWith("GET /v1/listings") })

        // Offline drops every connection, so the second page must come from the cache with equal
        // items.
        routes.online = false
        val cached = library.page(query)
        assertTrue(cached.fromCache)
        assertEquals(page.items, cached.items)
    }

    @Test
    fun legacyLibraryOn404IsSortedBySort() = runBlocking {
        // A 404 from v2 makes the repository use the v1 library.
        routes["GET /v2/library"] = { MockResponse().setResponseCode(404) }
        routes["GET /v1/library"] = {
            jsonResponse(
                """{"schemaVersion":1,"userId":"prf_alpha","revision":3,"updatedAt":"2026-01-05T00:00:00Z","entries":[""" +
                    """{"listingId":"lst-a","version":1,"savedAt":"2026-01-01T00:00:00Z","installStatus":"installed","installedAt":"2026-01-04T00:00:00Z"},""" +
                    """{"listingId":"lst-b","version":1,"savedAt":"2026-01-02T00:00:00Z","installStatus":"saved"}]}""",
            )
        }
        routes["GET /v1/listings/lst-a"] = { jsonResponse("""{"listing":${listingJson("lst-a", "Alpha", updatedAt = "2026-01-01T00:00:00Z")}}""") }
        routes["GET /v1/listings/lst-b"] = { jsonResponse("""{"listing":${listingJson("lst-b", "Beta", updatedAt = "2026-02-01T00:00:00Z")}}""") }
        routes["GET /v1/me"] = {
            jsonResponse("""{"profile":{"id":"prf_alpha","displayName":"Alpha","likedListingIds":["lst-b"],"publishedListingIds":["lst-a"]},"settings":{}}""")
        }

        // Each call also checks that the page reports v2 as unavailable.
        fun titles(sort: LibrarySort) = runBlocking {
            library.page(LibraryQuery(section = LibrarySection.SAVED, sort = sort)).also { assertFalse(it.v2Available) }
                .items.map { it.listing?.title }
        }
        // NAME sorts by title, Alpha before Beta.
        assertEquals(listOf("Alpha", "Beta"), titles(LibrarySort.NAME))
        // UPDATED puts the newer listing first: Beta was updated on 1 February, Alpha on 1
        // January.
        assertEquals(listOf("Beta", "Alpha"), titles(LibrarySort.UPDATED))
        // Applied most recently first; never applied last.
        assertEquals(listOf("Alpha", "Beta"), titles(LibrarySort.USED))
        // The later of saved and applied: lst-a was applied on the 4th, after lst-b was saved.
        assertEquals(listOf("Alpha", "Beta"), titles(LibrarySort.RECENT))
        // Saved cards still carry the profile's liked and published ids.
        val saved = library.page(LibraryQuery(section = LibrarySection.SAVED, sort = LibrarySort.NAME)).items
        // The profile publishes lst-a and likes lst-b, giving (false, true) for Alpha and (true,
        // false) for Beta as pairs of liked and published.
        assertEquals(listOf(false to true, true to false), saved.map { it.liked to it.published })
    }
}
