/*
 * Exercises AppViewModel end to end against an ApiStandIn server, using the application's real
 * container for API, market and preferences. Every action is asynchronous, so each step calls the
 * view model and then waits with awaitOnMainLooper until the relevant state flow shows the result
 * with no loading flag. One-off events, such as opened URIs, share texts and locale recreation,
 * are captured into events by a collector. signIn completes the Telegram flow by reading the login
 * state from the opened link and having the server approve it, so most tests start signed in.
 */
package com.sysano.loader.ui

import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import com.sysano.loader.SysanoApplication
import com.sysano.loader.awaitOnMainLooper
import com.sysano.loader.bridge.DeviceOverlay
import com.sysano.loader.data.library.LibrarySection
import com.sysano.loader.data.library.LibrarySort
import com.sysano.loader.data.network.ProfilePrivacyUpdate
import com.sysano.loader.launch.OpenTarget
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.api.ApiStandIn
import java.io.File

/** The app's state holder, built as AppViewModelFactory builds it from the application's container, against the API stand-in. */
@RunWith(RobolectricTestRunner::class)
class AppViewModelTest {
    /**
     * The server is started before the view model is built, and each test gets its own server,
     * view model and collector.
     */
    private val standIn = ApiStandIn().start()
    private val app = ApplicationProvider.getApplicationContext<SysanoApplication>()
    private val viewModel = AppViewModel(app, app.container)
    private val events = mutableListOf<AppEvent>()
    /**
     * The Unconfined dispatcher starts collecting at once on this thread, so every event the view
     * model emits after construction lands in events.
     */
    private val collector = CoroutineScope(Dispatchers.Unconfined).apply { launch { viewModel.events.collect { events += it } } }

    @After fun stop() {
        // Both are torn down after each test, so no collector or server outlives its test.
        collector.cancel()
        standIn.stop()
    }

    private fun signIn(name: String) {
        // Starting auth makes the view model emit exactly one OpenUri event, the link to open for
        // sign-in.
        viewModel.startTelegramAuth()
        awaitOnMainLooper { events.any { it is AppEvent.OpenUri } }
        val telegram = Uri.parse(events.filterIsInstance<AppEvent.OpenUri>().single().uri)
        // The start parameter carries auth_ plus the login state. The prefix is dropped and the
        // server approves that state, returning the callback URI handed to completeTelegramAuth.
        val state = requireNotNull(telegram.getQueryParameter("start")).removePrefix("auth_")
        viewModel.completeTelegramAuth(Uri.parse(standIn.approveSignIn(state, displayName = name)))
        // Sign-in counts as done once the profile's me is filled in.
        awaitOnMainLooper { viewModel.profile.value.me != null }
    }

    @Test fun signsInThroughTelegramAndLeavesTheGate() {
        signIn("Gate Tester")
        assertEquals("Gate Tester", viewModel.profile.value.me?.profile?.displayName)
        assertEquals(AuthPhase.SUCCESS, viewModel.auth.value.phase)
        // A successful sign-in also closes the account gate.
        assertFalse(viewModel.accountGate.value)
    }

    @Test fun marketSearchesFiltersAndSorts() {
        // Leaves the gate as a guest, then loads the first market page, whose total serves as the
        // unfiltered count.
        viewModel.continueWithoutAccount()
        viewModel.refreshMarket()
        awaitOnMainLooper { viewModel.market.value.listings.isNotEmpty() && !viewModel.market.value.loading }
        val all = viewModel.market.value.total

        viewModel.setMarketSearch("Red Line")
        awaitOnMainLooper { viewModel.market.value.query.search == "Red Line" && !viewModel.market.value.loading }
        // A search must narrow the results to at least one, but to fewer than the unfiltered
        // total.
        assertTrue(viewModel.market.value.total in 1 until all)
        assertTrue(viewModel.market.value.listings.all { "Red Line" in it.title })

        // Three query changes are made in a row and only the last is awaited. The sort set before
        // it is then checked to have survived the type change.
        viewModel.setMarketSearch("")
        viewModel.setMarketSort("liked")
        viewModel.setMarketType("theme")
        awaitOnMainLooper { viewModel.market.value.query.type == "theme" && !viewModel.market.value.loading }
        assertEquals("liked", viewModel.market.value.query.sort)
        assertTrue(viewModel.market.value.listings.isNotEmpty())
        assertTrue(viewModel.market.value.listings.all { it.type == "theme" })
    }

    @Test fun likedListingReachesTheLibraryAndProfileSavesThenLogsOut() {
        signIn("Liker")
        viewModel.refreshMarket()
        awaitOnMainLooper { viewModel.market.value.listings.isNotEmpty() && !viewModel.market.value.loading }
        val listing = viewModel.market.value.listings.first()
        viewModel.openListing(listing)
        // Waits for both the listing and its interaction state, so toggleLike acts on loaded like
        // and save flags.
        awaitOnMainLooper { viewModel.detail.value.listing?.id == listing.id && !viewModel.detail.value.loading && !viewModel.detail.value.interactionLoading }
        viewModel.toggleLike()
        awaitOnMainLooper { viewModel.detail.value.liked && !viewModel.detail.value.interactionLoading }

        // The liked listing must be the only item in the LIKED section, matched by listingId.
        viewModel.ensureLibraryCatalog()
        viewModel.setLibrarySection(LibrarySection.LIKED)
        awaitOnMainLooper { viewModel.libraryCatalog.value.query.section == LibrarySection.LIKED && viewModel.libraryCatalog.value.loaded && !viewModel.libraryCatalog.value.loading }
        assertEquals(listOf(listing.id), viewModel.libraryCatalog.value.items.map { it.listingId })

        viewModel.saveBio("Skins for every season")
        awaitOnMainLooper { viewModel.profile.value.me?.profile?.bio == "Skins for every season" && !viewModel.profile.value.saving }
        viewModel.savePrivacy(ProfilePrivacyUpdate(discoverable = false))
        awaitOnMainLooper { viewModel.profile.value.me?.profile?.privacy?.discoverable == false && !viewModel.profile.value.saving }
        // Logging out must also drop the API client's stored refresh session.
        viewModel.logout()
        awaitOnMainLooper { !viewModel.profile.value.signedIn }
        assertFalse(app.container.api.hasRefreshSession())
    }

    @Test fun profilesAreSearchedAndAPublicProfileOpened() {
        signIn("Searcher")
        // The query is set first and then run. The server's data has exactly one match, as
        // single() requires.
        viewModel.setProfileSearch("Kira")
        viewModel.searchProfiles()
        awaitOnMainLooper { viewModel.profiles.value.items.isNotEmpty() && !viewModel.profiles.value.loading }
        val kira = viewModel.profiles.value.items.single()
        assertEquals("Kira", kira.displayName)

        viewModel.openPublicProfile(kira)
        awaitOnMainLooper { !viewModel.profiles.value.loading }
        assertEquals(kira.id, viewModel.profiles.value.selected?.id)
        assertEquals(null, viewModel.profiles.value.error)
        // The selected profile's listings are its first 12 published ids, in order.
        assertEquals(viewModel.profiles.value.selected?.publishedListingIds?.take(12), viewModel.profiles.value.selectedListings.map { it.id })
    }

    @Test fun languageAndThemeAreStored() {
        // A language change asks the UI to recreate for the new locale and is persisted in
        // preferences. The theme change shows in the preferences flow.
        viewModel.setLanguage("en")
        awaitOnMainLooper { events.contains(AppEvent.RecreateForLocale) }
        viewModel.setTheme("ivory")
        awaitOnMainLooper { viewModel.preferences.value.theme == "ivory" }
        assertEquals("en", runBlocking { app.container.preferences.values.first() }.language)
    }

    /**
     * Opens a listing by id and waits until both detail and interaction loading have finished.
     */
    private fun openDetail(id: String) {
        viewModel.openListingId(id)
        awaitOnMainLooper { viewModel.detail.value.listing?.id == id && !viewModel.detail.value.loading && !viewModel.detail.value.interactionLoading }
    }

    @Test fun aListingIsSharedAndItsPackageRefusedUnderThePinnedMarketKey() {
        openDetail("lst_red_line")
        // Sharing emits a ShareText event immediately, with no wait, carrying the title and a link
        // ending in the listing id.
        viewModel.shareCurrentListing()
        val share = events.filterIsInstance<AppEvent.ShareText>().single()
        assertEquals("Red Line", share.title)
        assertTrue(share.text.endsWith("/lst_red_line"))

        // The stand-in signs with its own key, which the app's pinned market key refuses.
        viewModel.applyCurrentListing()
        awaitOnMainLooper { !viewModel.detail.value.applyLoading }
        assertFalse(viewModel.detail.value.applied)
        // The refusal shows as a detail error mentioning signing, and applied stays false.
        assertTrue(viewModel.detail.value.error.orEmpty().contains("sign", ignoreCase = true))
    }

    @Test fun savedListingsAreSortedByUpdateOrName() {
        signIn("Collector")
        // Two listings are saved in this order. The UPDATED sort must list lst_neon_nights first,
        // and the NAME sort reverses that.
        for (id in listOf("lst_arctic_pack", "lst_neon_nights")) {
            openDetail(id)
            viewModel.toggleSaved()
            awaitOnMainLooper { viewModel.detail.value.saved && !viewModel.detail.value.interactionLoading }
        }
        viewModel.ensureLibraryCatalog()
        viewModel.setLibrarySection(LibrarySection.SAVED)
        viewModel.setLibrarySort(LibrarySort.UPDATED)
        awaitOnMainLooper { viewModel.libraryCatalog.value.query.section == LibrarySection.SAVED && viewModel.libraryCatalog.value.loaded && !viewModel.libraryCatalog.value.loading }
        assertEquals(listOf("lst_neon_nights", "lst_arctic_pack"), viewModel.libraryCatalog.value.items.map { it.listingId })

        viewModel.setLibrarySort(LibrarySort.NAME)
        awaitOnMainLooper { viewModel.libraryCatalog.value.query.sort == LibrarySort.NAME && !viewModel.libraryCatalog.value.loading }
        assertEquals(listOf("lst_arctic_pack", "lst_neon_nights"), viewModel.libraryCatalog.value.items.map { it.listingId })
        // The chosen sort is persisted in preferences as its apiValue.
        assertEquals(LibrarySort.NAME.apiValue, runBlocking { app.container.preferences.values.first() }.librarySort)
    }

    @Test fun aPrivateShareWaitsForSignInThenIsVerified() {
        // The server creates a private share holding SHARED_SKIN and returns its share id and
        // secret.
        val link = standIn.createPrivateShare(SHARED_SKIN)
        viewModel.continueWithoutAccount()
        // Opened as a guest, the share is parked until sign-in instead of being fetched.
        viewModel.openPrivateShare(OpenTarget.PrivateShare(link.shareId, link.secret))
        assertEquals(PrivateSharePhase.WAITING_FOR_AUTH, viewModel.privateShare.value.phase)
        // A guest is brought back to the account gate to sign in.
        assertTrue(viewModel.accountGate.value)

        signIn("Receiver")
        // Sign-in resumes the share; its signature is the stand-in's, so the pinned key refuses it.
        awaitOnMainLooper { viewModel.privateShare.value.phase == PrivateSharePhase.ERROR }
        // The error stays retryable, and dismissing hides the share.
        assertTrue(viewModel.privateShare.value.canRetry)
        assertTrue(viewModel.privateShare.value.error.orEmpty().contains("sign", ignoreCase = true))
        viewModel.dismissPrivateShare()
        assertFalse(viewModel.privateShare.value.visible)
    }

    @Test fun aGuestLibraryGetsTheCodeItsScreenAsksForSignInWith() {
        // A guest's library load ends as loaded, with the AUTH_REQUIRED code in error instead of
        // items.
        viewModel.refreshLibraryCatalog()
        awaitOnMainLooper { viewModel.libraryCatalog.value.loaded }
        assertEquals("AUTH_REQUIRED", viewModel.libraryCatalog.value.error)
    }

    @Test fun aLocalConfigIsPublishedThenItsListingEdited() {
        // use closes the overlay when the block ends. A skin file is written under library/skins
        // before sign-in, so loading finds it.
        DeviceOverlay("4d".repeat(32)).use { overlay ->
            File(overlay.root, "library/skins").mkdirs()
            File(overlay.root, "library/skins/sunset-set.json").writeText(LOCAL_SKIN)
            signIn("Author")
            viewModel.loadLocalConfigs()
            awaitOnMainLooper { !viewModel.publish.value.localConfigsLoading }
            // The single local config found is exported, and its package JSON must equal the
            // file's text exactly.
            viewModel.selectLocalConfig(viewModel.publish.value.localConfigs.single())
            awaitOnMainLooper { !viewModel.publish.value.exportingLocalConfig }
            assertEquals(LOCAL_SKIN, viewModel.publish.value.packageJson)
            // Tags are given as #Sunset, warm and published as sunset and warm, so the #, the
            // comma and the spaces are dropped and the case lowered.
            viewModel.updatePublishContent { copy(description = "Warm colours", tags = "#Sunset, warm") }
            viewModel.submitPublish()
            awaitOnMainLooper { viewModel.publish.value.published != null || viewModel.publish.value.error != null }
            // If nothing was published, the assertion fails with the publish error text.
            val published = requireNotNull(viewModel.publish.value.published) { viewModel.publish.value.error.toString() }
            // The title comes from the local config, whose name is Sunset set.
            assertEquals("Sunset set", published.title)
            assertEquals(listOf("sunset", "warm"), published.tags)

            viewModel.startListingEdit(published)
            viewModel.setListingEditTitle("Sunset set II")
            viewModel.saveListingEdit()
            awaitOnMainLooper { viewModel.listingEdit.value.saved != null || viewModel.listingEdit.value.error != null }
            assertEquals("Sunset set II", viewModel.listingEdit.value.saved?.title)
            // Reading the listing back through the container's market shows the edit reached the
            // server.
            assertEquals("Sunset set II", runBlocking { app.container.market.detail(published.id) }.listing.title)
        }
    }

    private companion object {
        // A skin as a private share carries it, and one as the overlay exports it from its library.
        const val SHARED_SKIN = """{"schemaVersion":2,"id":"cfg_night","title":"Night shift","description":"One rifle.",""" +
            """"createdAt":"2026-03-01T10:00:00Z","updatedAt":"2026-03-01T10:00:00Z","game":{"id":"standoff2","build":"0.30.1",""" +
            """"minimumOverlayVersion":"2.0.0"},"author":{"id":"u_kira","displayName":"Kira"},"replacements":[{"replacementId":"rep1",""" +
            """"source":{"inventorySlotId":21,"itemId":4,"type":"weapon"},"target":{"itemId":4,"skinId":105}}]}"""
        const val LOCAL_SKIN = """{"author":{"displayName":"Author","id":"u_author"},"createdAt":"2026-01-01T00:00:00Z",""" +
            """"gameBuild":"0.31.2","id":"sunset-set","kind":"skinConfig","name":"Sunset set","replacements":[{"charm":0,""" +
            """"collection":0,"itemId":0,"newSkinId":101,"originalSkinId":0,"originalSkinName":"","patternSeed":3,"quantity":0,""" +
            """"rarity":2,"shields":[0,0,0,0,0],"skinName":"G22 Dune","slotIndex":-1,"statTrackValue":0,"stickers":[5,0,0,0,0],""" +
            """"weaponId":7,"weaponName":"G22"}],"schemaVersion":2,"updatedAt":"2026-01-02T00:00:00Z","visualGold":0,"visualSilver":0}"""
    }
}
