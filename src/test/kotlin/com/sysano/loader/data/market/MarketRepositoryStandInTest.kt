package com.sysano.loader.data.market

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.sysano.loader.data.TestBackend
import com.sysano.loader.data.network.ApiException
import com.sysano.loader.data.network.ListingEditRequest
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.api.ApiStandIn

/** Detail, publish and edit through the app's own clients against the API stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MarketRepositoryStandInTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val standIn = ApiStandIn().start()
    private val backend = TestBackend(context, standIn.httpBaseUrl)
    private val market = MarketRepository(backend.api, backend.publicApi, backend.database.marketCache(), backend.json)

    @After
    fun close() {
        standIn.stop()
        backend.close()
    }

    @Test
    fun detailAndCompositionThenCachedDetailWhenTheServerIsGone() = runBlocking {
        // This first read reaches the server, and its result is what the cache later serves.
        val detail = market.detail("lst_red_line")
        assertFalse(detail.fromCache)
        assertEquals("Red Line", detail.listing.title)
        assertEquals("lst_red_line", market.composition("lst_red_line").listingId)

        // With the server gone, the next detail call can only be answered from the cache.
        standIn.stop()
        val cached = market.detail("lst_red_line")
        assertTrue(cached.fromCache)
        assertEquals("Red Line", cached.listing.title)
    }

    @Test
    fun publishFromAnExportedConfigWithNormalizedTagsOnce() = runBlocking {
        backend.signIn(standIn, telegramId = 1003)
        val key = newPublishIdempotencyKey()
        // The raw tags come out as cat, dark_red and neon. The hash and case are dropped, commas
        // and spaces split tags, the doubled underscore becomes one, and the second "cat" is
        // removed.
        val draft = draft(weaponId = 1, tags = listOf("#Cat, Dark__Red", "cat neon"), key = key)

        val listing = market.publish(draft)
        assertEquals("Red set", listing.title)
        assertEquals(listOf("cat", "dark_red", "neon"), listing.tags)
        // The same key and body again is the same publication, not a second one.
        assertEquals(listing.id, market.publish(draft).id)
        // Searching by the title finds exactly one listing, so the repeated publish created
        // nothing new.
        assertEquals(listOf(listing.id), market.list(MarketQuery(search = "Red set")).items.map { it.id })
    }

    @Test
    fun publishValidationErrorBecomesItsMessage() = runBlocking {
        backend.signIn(standIn, telegramId = 1003)
        try {
            // Weapon ids stop at 255 on the server.
            market.publish(draft(weaponId = 300, tags = listOf("cat"), key = newPublishIdempotencyKey()))
            fail("validation error expected")
        } catch (error: ApiException) {
            assertEquals("VALIDATION_ERROR", error.code)
            // Only the prefix is compared, because the request id at the end differs from run to
            // run.
            assertTrue(error.message, error.message.startsWith("VALIDATION_ERROR: Проверьте состав конфига — это поле не соответствует формату Market requestId="))
        }
    }

    @Test
    fun editChangesTheListingAndRefusesAnUnpublishableTag() = runBlocking {
        backend.signIn(standIn, telegramId = 1003)
        val edited = market.editListing("lst_neon_nights", ListingEditRequest(title = "Neon Nights II", tags = listOf("neon", "night")))
        assertEquals("Neon Nights II", edited.title)
        assertEquals("Neon Nights II", market.detail("lst_neon_nights").listing.title)
        try {
            // Publish splits and normalizes "cat neon", but an edit with a tag holding a space and
            // capitals is refused locally with IllegalArgumentException.
            market.editListing("lst_neon_nights", ListingEditRequest(tags = listOf("Bad Tag")))
            fail("a tag outside the publish rule is refused before sending")
        } catch (expected: IllegalArgumentException) {
        }
    }

    /**
     * Only the weapon id, the tags and the idempotency key vary between drafts; the title is what
     * the publish test searches for.
     */
    private fun draft(weaponId: Int, tags: List<String>, key: String) = PublishDraft(
        packageJson = overlaySkin(weaponId),
        title = "Red set",
        description = "A red set",
        tags = tags,
        listingClass = "budget",
        idempotencyKey = key,
    )

    // A skin config as SysaNo exports it: the installed form, with the overlay's placeholder slot.
    private fun overlaySkin(weaponId: Int) =
        """{"author":{"displayName":"Lumen","id":"u_lumen"},"createdAt":"2026-01-01T00:00:00Z","gameBuild":"0.31.2",""" +
            """"id":"local-skin-1","kind":"skinConfig","name":"Red set","replacements":[{"charm":0,"collection":0,"itemId":0,""" +
            """"newSkinId":101,"originalSkinId":0,"originalSkinName":"","patternSeed":3,"quantity":0,"rarity":2,""" +
            """"shields":[0,0,0,0,0],"skinName":"G22 Dune","slotIndex":-1,"statTrackValue":0,"stickers":[5,0,0,0,0],""" +
            """"weaponId":$weaponId,"weaponName":"G22"}],"schemaVersion":2,"updatedAt":"2026-01-02T00:00:00Z","visualGold":0,"visualSilver":0}"""
}
