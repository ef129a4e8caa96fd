package com.sysano.loader.ui

import android.content.Intent
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import com.sysano.loader.R
import com.sysano.loader.launch.OpenTarget
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.api.ApiStandIn

/** The app's jobs, run from MainActivity against the API stand-in. */
@RunWith(RobolectricTestRunner::class)
class AppFlowsTest {
    private val standIn = ApiStandIn().start()

    @get:Rule val rule = androidx.compose.ui.test.junit4.v2.createAndroidComposeRule<com.sysano.loader.MainActivity>()

    private val app by lazy { AppTestDriver(rule, standIn) }

    @After fun stop() = standIn.stop()

    private fun browseMarket() {
        app.click(app.text(R.string.auth_browse_market))
        app.click(app.text(R.string.nav_market))
        app.await { !app.viewModel.market.value.loading }
    }

    @Test fun signsInThroughTelegramAndLeavesTheGate() {
        rule.onNodeWithText(app.text(R.string.auth_login_telegram)).assertIsDisplayed()
        app.signIn("Gate Tester")
        assertEquals("Gate Tester", app.viewModel.profile.value.me?.profile?.displayName)
        app.awaitText(app.text(R.string.nav_market))
        assertTrue(rule.onAllNodesWithText(app.text(R.string.auth_login_telegram)).fetchSemanticsNodes().isEmpty())
    }

    @Test fun marketSearchesFiltersAndSorts() {
        browseMarket()
        val all = app.viewModel.market.value.total
        rule.onNodeWithText(app.text(R.string.market_search_hint)).performTextInput("Red Line")
        app.await { app.viewModel.market.value.query.search == "Red Line" && !app.viewModel.market.value.loading }
        app.awaitText("Red Line")
        assertTrue(app.viewModel.market.value.total in 1 until all)

        app.click(app.text(R.string.market_sort_recommended))
        app.click(app.text(R.string.market_sort_liked))
        app.await { app.viewModel.market.value.query.sort == "liked" && !app.viewModel.market.value.loading }

        app.click(app.text(R.string.market_type_themes))
        app.await { app.viewModel.market.value.query.type == "theme" && !app.viewModel.market.value.loading }
        assertTrue(app.viewModel.market.value.listings.all { it.type == "theme" })
    }

    @Test fun opensAListingFromTheListAndFromALink() {
        browseMarket()
        val first = app.viewModel.market.value.listings.first()
        app.click(first.title)
        app.await { app.viewModel.detail.value.listing?.id == first.id && !app.viewModel.detail.value.loading }
        app.awaitText(app.text(R.string.detail_share))

        val other = app.viewModel.market.value.listings.last()
        app.deliver("https://api.share.example/l/${other.id}")
        app.await { app.viewModel.detail.value.requestedListingId == other.id && app.viewModel.detail.value.listing != null }
        assertEquals(null, app.viewModel.openTarget.value)
    }

    @Test fun detailActionsReachTheirRepositories() {
        app.signIn()
        app.click(app.text(R.string.nav_market))
        app.await { !app.viewModel.market.value.loading }
        val listing = app.viewModel.market.value.listings.first()
        app.click(listing.title)
        app.await { app.viewModel.detail.value.listing != null && !app.viewModel.detail.value.interactionLoading }

        app.click(app.text(R.string.detail_like))
        app.await { !app.viewModel.detail.value.interactionLoading }
        app.awaitText(app.text(R.string.detail_liked))
        app.click(app.text(R.string.library_save))
        app.await { !app.viewModel.detail.value.interactionLoading }
        app.awaitText(app.text(R.string.detail_in_library))
        // What the server now holds, read back through a fresh request.
        assertEquals(true, app.viewModel.container.interactions.let { kotlinx.coroutines.runBlocking { it.refresh(listing.id) } }.visibleSaved)

        app.click(app.text(R.string.detail_share))
        val chooser = shadowOf(app.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(shared.endsWith("https://api.share.example/l/${listing.id}"))

        // The stand-in signs packages with its own key, so applying ends at the app's verification.
        app.viewModel.applyCurrentListing()
        app.await { !app.viewModel.detail.value.applyLoading }
        assertFalse(app.viewModel.detail.value.applied)
        assertNotNull(app.viewModel.detail.value.error)
    }

    @Test fun privateShareLinkOpensTheDialog() {
        app.signIn()
        val share = standIn.createPrivateShare(PRIVATE_PACKAGE)
        app.deliver("https://api.share.example/s/${share.shareId}#s=${share.secret}")
        app.awaitText(app.text(R.string.action_retry))
        val state = app.viewModel.privateShare.value
        assertEquals(PrivateSharePhase.ERROR, state.phase)
        assertTrue(state.canRetry)
        app.click(app.text(R.string.action_cancel))
        assertFalse(app.viewModel.privateShare.value.visible)
    }

    @Test fun privateShareWaitsForSignIn() {
        app.click(app.text(R.string.auth_browse_market))
        app.viewModel.acceptOpenTarget(OpenTarget.Receipt("rcpt_" + "a".repeat(32)))
        app.awaitText(app.text(R.string.private_share_waiting_auth))
        assertEquals(PrivateSharePhase.WAITING_FOR_AUTH, app.viewModel.privateShare.value.phase)
    }

    private companion object {
        const val PRIVATE_PACKAGE = """{"schemaVersion":2,"id":"cfg_private","title":"Private Line","createdAt":"2026-03-01T10:00:00Z","updatedAt":"2026-03-01T10:00:00Z","game":{"id":"standoff2","build":"0.30.1","minimumOverlayVersion":"2.0.0"},"author":{"id":"u_kira","displayName":"Kira"},"replacements":[{"replacementId":"r1","source":{"inventorySlotId":15,"itemId":2,"type":"weapon"},"target":{"itemId":2,"skinId":105}}]}"""
    }
}
