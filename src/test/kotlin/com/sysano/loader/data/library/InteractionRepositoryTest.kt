package com.sysano.loader.data.library

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.sysano.loader.data.Routes
import com.sysano.loader.data.TestBackend
import com.sysano.loader.data.jsonResponse
import com.sysano.loader.data.network.ListingInteractionState
import com.sysano.loader.data.network.SaveResponse
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class InteractionRepositoryTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val server = MockWebServer()
    private val routes = Routes()
    private val backend by lazy {
        server.dispatcher = routes
        TestBackend(context, server)
    }
    // Built as AppContainer builds it.
    private val interactions by lazy {
        val api = backend.api
        InteractionRepository(
            cache = backend.database.interactionCache(),
            remote = object : InteractionRemote {
                override suspend fun state(listingId: String): ListingInteractionState = api.getInteractions(listingId)
                override suspend fun setLike(listingId: String, value: Boolean): Boolean = api.setLike(listingId, value).liked
                override suspend fun setSaved(listingId: String, value: Boolean): SaveResponse = api.setSaved(listingId, value)
            },
            accountId = api::currentProfileId,
        )
    }

    @After
    fun close() {
        backend.database.close()
        context.deleteDatabase("sysano-public-cache.db")
        server.shutdown()
    }

    @Test
    fun likeAndSaveShowAtOnceAndAreFlushed() = runBlocking {
        val sent = mutableListOf<String>()
        routes["POST /v1/like"] = { request -> sent += request.body.readUtf8(); jsonResponse("""{"liked":true}""") }
        routes["POST /v1/save"] = { request -> sent += request.body.readUtf8(); jsonResponse("""{"saved":true,"libraryRevision":4}""") }

        assertEquals(true, interactions.optimisticLike("lst-1", true).visibleLiked)
        assertEquals(true, interactions.optimisticSave("lst-1", true).visibleSaved)
        assertEquals(InteractionSnapshot(false, false, true, true), interactions.cached("lst-1"))
        assertEquals(emptyList<String>(), sent)

        assertEquals(2, interactions.flushPending())
        assertEquals(listOf("""{"listingId":"lst-1","value":true}""", """{"listingId":"lst-1","value":true}"""), sent)
        assertEquals(InteractionSnapshot(true, true, null, null), interactions.cached("lst-1"))
        assertEquals(emptyList<String>(), interactions.pendingIds())
    }

    @Test
    fun failedFlushKeepsTheChangePending() = runBlocking {
        routes["POST /v1/like"] = { jsonResponse("""{"liked":true}""") }
        interactions.optimisticLike("lst-1", true)
        interactions.flushLike("lst-1")

        routes.online = false
        interactions.optimisticLike("lst-1", false)
        try {
            interactions.flushLike("lst-1")
            fail("offline")
        } catch (expected: java.io.IOException) {
        }
        assertEquals(InteractionSnapshot(true, false, false, null), interactions.cached("lst-1"))
        assertEquals(listOf("lst-1"), interactions.pendingIds())
    }
}
