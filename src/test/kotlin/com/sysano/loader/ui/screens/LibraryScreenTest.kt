/*
 * Renders LibraryScreen with one saved card and a LibraryActions whose checked callbacks record
 * calls, then taps the liked section, the like button and the card. The first call, ensure, comes
 * from the screen when it is composed, before any tap. Opening reports the card's own id, while
 * like reports its listingId.
 */
package com.sysano.loader.ui.screens

import android.app.Application
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.sysano.loader.R
import com.sysano.loader.data.library.LibraryCard
import com.sysano.loader.data.library.LibrarySection
import com.sysano.loader.ui.LibraryCatalogUiState
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LibraryScreenTest {
    @get:Rule val rule = createComposeRule()
    private val context = ApplicationProvider.getApplicationContext<Application>()

    @Test fun sectionLikeAndOpenReachTheirActions() {
        val calls = mutableListOf<String>()
        val actions = LibraryActions(
            ensureLoaded = { calls += "ensure" },
            search = {}, selectSection = { calls += "section:$it" }, selectSort = {}, refresh = {}, loadMore = {},
            open = { calls += "open:${it.id}" }, edit = {}, share = {},
            like = { calls += "like:$it" }, save = {},
        )
        // The card id fav_1 differs from its listing id lst_001, so the test can tell which id
        // each action receives.
        val card = LibraryCard(id = "fav_1", listingId = "lst_001", listing = listing(), saved = true)
        val state = LibraryCatalogUiState(loaded = true, items = listOf(card), total = 1)
        rule.setContent { LibraryScreen(state, actions) }

        rule.onNodeWithText(context.getString(R.string.library_section_liked)).performScrollTo().performClick()
        // The like button is found by its content description, since it has no text.
        rule.onNodeWithContentDescription(context.getString(R.string.library_like)).performScrollTo().performClick()
        // Tapping the card by its Neon text opens it with the card id.
        rule.onNodeWithText("Neon").performScrollTo().performClick()

        assertEquals(listOf("ensure", "section:${LibrarySection.LIKED}", "like:lst_001", "open:fav_1"), calls)
    }
}
