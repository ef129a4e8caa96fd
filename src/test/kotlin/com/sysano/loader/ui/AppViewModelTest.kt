package com.sysano.loader.ui

import android.net.Uri
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.sysano.loader.SysanoApplication
import com.sysano.loader.data.library.LibrarySection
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
import org.robolectric.Shadows.shadowOf
import stubs.api.ApiStandIn
import java.time.Duration

/** The app's state holder, built as AppViewModelFactory builds it from the application's container, against the API stand-in. */
@RunWith(RobolectricTestRunner::class)
class AppViewModelTest {
    private val standIn = ApiStandIn().start()
    private val app = ApplicationProvider.getApplicationContext<SysanoApplication>()
    private val viewModel = AppViewModel(app, app.container)
    private val events = mutableListOf<AppEvent>()
    private val collector = CoroutineScope(Dispatchers.Unconfined).apply { launch { viewModel.events.collect { events += it } } }

    @After fun stop() {
        collector.cancel()
        standIn.stop()
    }

    private fun await(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        while (!done()) {
            check(System.currentTimeMillis() < deadline) { "condition not met in time" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(5)
        }
    }

    private fun signIn(name: String) {
        viewModel.startTelegramAuth()
        await { events.any { it is AppEvent.OpenUri } }
        val telegram = Uri.parse(events.filterIsInstance<AppEvent.OpenUri>().single().uri)
        val state = requireNotNull(telegram.getQueryParameter("start")).removePrefix("auth_")
        viewModel.completeTelegramAuth(Uri.parse(standIn.approveSignIn(state, displayName = name)))
        await { viewModel.profile.value.me != null }
    }

    @Test fun signsInThroughTelegramAndLeavesTheGate() {
        signIn("Gate Tester")
        assertEquals("Gate Tester", viewModel.profile.value.me?.profile?.displayName)
        assertEquals(AuthPhase.SUCCESS, viewModel.auth.value.phase)
        assertFalse(viewModel.accountGate.value)
    }

    @Test fun marketSearchesFiltersAndSorts() {
        viewModel.continueWithoutAccount()
        viewModel.refreshMarket()
        await { viewModel.market.value.listings.isNotEmpty() && !viewModel.market.value.loading }
        val all = viewModel.market.value.total

        viewModel.setMarketSearch("Red Line")
        await { viewModel.market.value.query.search == "Red Line" && !viewModel.market.value.loading }
        assertTrue(viewModel.market.value.total in 1 until all)
        assertTrue(viewModel.market.value.listings.all { "Red Line" in it.title })

        viewModel.setMarketSearch("")
        viewModel.setMarketSort("liked")
        viewModel.setMarketType("theme")
        await { viewModel.market.value.query.type == "theme" && !viewModel.market.value.loading }
        assertEquals("liked", viewModel.market.value.query.sort)
        assertTrue(viewModel.market.value.listings.isNotEmpty())
        assertTrue(viewModel.market.value.listings.all { it.type == "theme" })
    }

    @Test fun likedListingReachesTheLibraryAndProfileSavesThenLogsOut() {
        signIn("Liker")
        viewModel.refreshMarket()
        await { viewModel.market.value.listings.isNotEmpty() && !viewModel.market.value.loading }
        val listing = viewModel.market.value.listings.first()
        viewModel.openListing(listing)
        await { viewModel.detail.value.listing?.id == listing.id && !viewModel.detail.value.loading && !viewModel.detail.value.interactionLoading }
        viewModel.toggleLike()
        await { viewModel.detail.value.liked && !viewModel.detail.value.interactionLoading }

        viewModel.ensureLibraryCatalog()
        viewModel.setLibrarySection(LibrarySection.LIKED)
        await { viewModel.libraryCatalog.value.query.section == LibrarySection.LIKED && viewModel.libraryCatalog.value.loaded && !viewModel.libraryCatalog.value.loading }
        assertEquals(listOf(listing.id), viewModel.libraryCatalog.value.items.map { it.listingId })

        viewModel.saveBio("Skins for every season")
        await { viewModel.profile.value.me?.profile?.bio == "Skins for every season" && !viewModel.profile.value.saving }
        viewModel.logout()
        await { !viewModel.profile.value.signedIn }
        assertFalse(app.container.api.hasRefreshSession())
    }

    @Test fun profilesAreSearchedAndAPublicProfileOpened() {
        signIn("Searcher")
        viewModel.setProfileSearch("Kira")
        viewModel.searchProfiles()
        await { viewModel.profiles.value.items.isNotEmpty() && !viewModel.profiles.value.loading }
        val kira = viewModel.profiles.value.items.single()
        assertEquals("Kira", kira.displayName)

        viewModel.openPublicProfile(kira)
        await { !viewModel.profiles.value.loading }
        assertEquals(kira.id, viewModel.profiles.value.selected?.id)
        assertEquals(null, viewModel.profiles.value.error)
        assertEquals(viewModel.profiles.value.selected?.publishedListingIds?.take(12), viewModel.profiles.value.selectedListings.map { it.id })
    }

    @Test fun languageIsStoredAndTheActivityRecreated() {
        viewModel.setLanguage("en")
        await { events.contains(AppEvent.RecreateForLocale) }
        assertEquals("en", runBlocking { app.container.preferences.values.first() }.language)
    }
}
