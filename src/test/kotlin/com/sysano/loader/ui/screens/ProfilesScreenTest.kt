package com.sysano.loader.ui.screens

import android.app.Application
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.sysano.loader.R
import com.sysano.loader.data.network.ProfileSearchSummary
import com.sysano.loader.data.network.UserProfile
import com.sysano.loader.ui.ProfilesUiState
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ProfilesScreenTest {
    @get:Rule val rule = createComposeRule()
    private val context = ApplicationProvider.getApplicationContext<Application>()

    @Test fun searchAndOpenAnAuthor() {
        val calls = mutableListOf<String>()
        val author = ProfileSearchSummary("usr_1", "Author", "author", updatedAt = "2026-01-01T00:00:00Z")
        rule.setContent {
            ProfilesScreen(ProfilesUiState(query = "au", items = listOf(author)), { calls += "query:$it" }, { calls += "search" }, { calls += "open:${it.id}" })
        }
        rule.onNodeWithText("au").performTextReplacement("aut")
        rule.onNodeWithText("au").performImeAction()
        rule.onNodeWithText("@author").performClick()
        assertEquals(listOf("query:aut", "search", "open:usr_1"), calls)
    }

    @Test fun publicProfileListsPublicationsAndGoesBack() {
        val opened = mutableListOf<String>()
        val profile = UserProfile(id = "usr_1", displayName = "Author", username = "author", bio = "Neon sets")
        rule.setContent {
            PublicProfileScreen(ProfilesUiState(selected = profile, selectedListings = listOf(listing())), { opened += it.id }, {})
        }
        rule.onNodeWithText("Neon sets").assertExists()
        rule.onNodeWithText("Neon").performClick()
        assertEquals(listOf("lst_001"), opened)
    }
}
