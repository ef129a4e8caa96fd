/*
 * Renders MarketContent with one listing and a draft total of 7, and checks the filter dialog's
 * flow. Opening the listing reports its id. Each filter tap in the dialog reports a draft query
 * with just that filter, and the show-count button applies the filters and closes the dialog. The
 * MarketActions callbacks that are not checked do nothing.
 */
package com.sysano.loader.ui.screens

import android.app.Application
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ApplicationProvider
import com.sysano.loader.R
import com.sysano.loader.data.market.MarketQuery
import com.sysano.loader.ui.MarketUiState
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MarketScreenTest {
    @get:Rule val rule = createComposeRule()
    private val context = ApplicationProvider.getApplicationContext<Application>()

    @Test fun filterSelectionEditsTheDraftAndApplyOpensTheListing() {
        val drafts = mutableListOf<MarketQuery>()
        var applied = 0
        val opened = mutableListOf<String>()
        val actions = MarketActions(
            search = {}, selectType = {}, selectSort = {}, refresh = {}, loadMore = {},
            open = { opened += it.id },
            draft = { drafts += it },
            applyFilters = { applied++ },
            resetFilters = {},
            suggest = { _, _ -> },
        )
        // total and draftTotal differ, so the show button's count must come from draftTotal.
        val state = MarketUiState(loading = false, listings = listOf(listing()), total = 1, draftTotal = 7)
        rule.setContent { MarketContent(state, actions) }

        rule.onNodeWithText("Neon").performClick()
        rule.onNodeWithText(context.getString(R.string.market_filters)).performClick()
        val background = context.getString(R.string.market_has_background)
        val left = context.getString(R.string.market_layout_left)
        // The dialog's list is lazy: scroll each section in before tapping it.
        rule.onAllNodes(hasScrollAction()).onLast().performScrollToNode(hasText(left))
        rule.onNodeWithText(left).performClick()
        rule.onAllNodes(hasScrollAction()).onLast().performScrollToNode(hasText(background))
        rule.onNodeWithText(background).performClick()
        // The button label is formatted with draftTotal, which is 7.
        rule.onNodeWithText(context.getString(R.string.market_show_count, 7)).performClick()

        assertEquals(listOf("lst_001"), opened)
        // Each recorded draft has exactly one filter set: layouts left in the first and background
        // yes in the second.
        assertEquals(listOf(MarketQuery(layouts = setOf("left")), MarketQuery(background = "yes")), drafts)
        assertEquals(1, applied)
        // After applying, only one market_filters node remains, so the dialog has closed.
        rule.onAllNodesWithText(context.getString(R.string.market_filters)).assertCountEquals(1)
    }
}
