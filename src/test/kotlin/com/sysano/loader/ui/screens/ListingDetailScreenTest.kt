/*
 * Renders ListingDetailScreen from fixed DetailUiState values and checks its callbacks. The first
 * test taps author, apply, like, library and share on a loaded, saved listing and expects each
 * callback once, in that order. The second gives an error with canRetry but no listing, and
 * expects the not-found title plus a retry button that calls onRetry. reducedMotion is set in both
 * tests.
 */
package com.sysano.loader.ui.screens

import android.app.Application
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.sysano.loader.R
import com.sysano.loader.ui.DetailUiState
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ListingDetailScreenTest {
    @get:Rule val rule = createComposeRule()
    private val context = ApplicationProvider.getApplicationContext<Application>()

    @Test fun actionsReachTheirCallbacks() {
        val calls = mutableListOf<String>()
        // saved is true, so the library button shows its in-library label, and tapping it still
        // calls onSave.
        val state = DetailUiState(requestedListingId = "lst_001", listing = listing(), saved = true)
        rule.setContent {
            ListingDetailScreen(
                state, reducedMotion = true,
                onRetry = { calls += "retry" }, onLike = { calls += "like" }, onSave = { calls += "save" },
                onShare = { calls += "share" }, onApply = { calls += "apply" }, onAuthor = { calls += "author" },
                onRetryComposition = {},
            )
        }
        // The author is found by the @author handle text.
        rule.onNodeWithText("@author").performScrollTo().performClick()
        rule.onNodeWithText(context.getString(R.string.detail_apply_in_sysano)).performScrollTo().performClick()
        rule.onNodeWithText(context.getString(R.string.detail_like)).performScrollTo().performClick()
        rule.onNodeWithText(context.getString(R.string.detail_in_library)).performScrollTo().performClick()
        rule.onNodeWithText(context.getString(R.string.detail_share)).performScrollTo().performClick()
        assertEquals(listOf("author", "apply", "like", "save", "share"), calls)
    }

    @Test fun missingListingOffersRetry() {
        var retried = 0
        rule.setContent {
            ListingDetailScreen(
                DetailUiState(error = "gone", canRetry = true), reducedMotion = true,
                onRetry = { retried++ }, onLike = {}, onSave = {}, onShare = {}, onApply = {}, onAuthor = {}, onRetryComposition = {},
            )
        }
        rule.onNodeWithText(context.getString(R.string.detail_not_found_title)).assertExists()
        // Retry is tapped without scrolling, so it must be on screen from the start.
        rule.onNodeWithText(context.getString(R.string.action_retry)).performClick()
        assertEquals(1, retried)
    }
}
