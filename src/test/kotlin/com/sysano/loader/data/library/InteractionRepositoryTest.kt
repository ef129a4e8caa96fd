package com.sysano.loader.data.library

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.sysano.loader.data.TestBackend
import com.sysano.loader.data.network.ListingInteractionState
import com.sysano.loader.data.network.SaveResponse
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.api.ApiStandIn

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class InteractionRepositoryTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val standIn = ApiStandIn().start()
    /**
     * No signedInAs, so the vault starts empty and each test must sign in itself.
     */
    private val backend = TestBackend(context, standIn.httpBaseUrl)
    private val api = backend.api
    // Built as AppContainer builds it.
    private val interactions = InteractionRepository(
        cache = backend.database.interactionCache(),
        remote = object : InteractionRemote {
            override suspend fun state(listingId: String): ListingInteractionState = api.getInteractions(listingId)
            override suspend fun setLike(listingId: String, value: Boolean): Boolean = api.setLike(listingId, value).liked
            override suspend fun setSaved(listingId: String, value: Boolean): SaveResponse = api.setSaved(listingId, value)
        },
        accountId = api::currentProfileId,
    )

    @After
    fun close() {
        standIn.stop()
        backend.close()
    }

    @Test
    fun likeAndSaveShowAtOnceAndAreFlushed() = runBlocking {
        backend.signIn(standIn, telegramId = 1003)
        assertEquals(true, interactions.optimisticLike("lst_red_line", true).visibleLiked)
        assertEquals(true, interactions.optimisticSave("lst_red_line", true).visibleSaved)
        // As this test reads it, the snapshot holds the server's liked and saved values, then the
        // pending like and save.
        assertEquals(InteractionSnapshot(false, false, true, true), interactions.cached("lst_red_line"))
        // The server still has neither, because nothing has been flushed yet.
        assertEquals(ListingInteractionState("lst_red_line", false, false), api.getInteractions("lst_red_line"))

        // Two changes were pending, the like and the save, and both were sent.
        assertEquals(2, interactions.flushPending())
        assertEquals(ListingInteractionState("lst_red_line", true, true), api.getInteractions("lst_red_line"))
        // Once flushed, the server values are true and both pending slots are null.
        assertEquals(InteractionSnapshot(true, true, null, null), interactions.cached("lst_red_line"))
        assertEquals(emptyList<String>(), interactions.pendingIds())
    }

    @Test
    fun failedFlushKeepsTheChangePending() = runBlocking {
        backend.signIn(standIn, telegramId = 1003)
        interactions.optimisticLike("lst_red_line", true)
        // This first flush succeeds, so the server value becomes liked.
        interactions.flushLike("lst_red_line")

        standIn.stop()
        interactions.optimisticLike("lst_red_line", false)
        try {
            interactions.flushLike("lst_red_line")
            fail("the server is gone")
        } catch (expected: java.io.IOException) {
        }
        // The confirmed like stays true while the pending false is kept for a later flush.
        assertEquals(InteractionSnapshot(true, false, false, null), interactions.cached("lst_red_line"))
        assertEquals(listOf("lst_red_line"), interactions.pendingIds())
    }
}
