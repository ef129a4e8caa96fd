/*
 * Renders ProfileContent for a signed-in user and checks that logout, bio save and the show-stats
 * toggle reach their actions in order. The profile is a lazy list, so show scrolls a node into
 * view before finding it, and click taps it. The recorded calls mix strings with the privacy
 * update object.
 */
package com.sysano.loader.ui.screens

import android.app.Application
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.sysano.loader.R
import com.sysano.loader.data.network.CloudSettings
import com.sysano.loader.data.network.MeResponse
import com.sysano.loader.data.network.ProfilePrivacyUpdate
import com.sysano.loader.data.network.UserProfile
import com.sysano.loader.ui.AuthUiState
import com.sysano.loader.ui.ProfileUiState
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ProfileScreenTest {
    @get:Rule val rule = createComposeRule()
    private val context = ApplicationProvider.getApplicationContext<Application>()

    @Test fun bioPrivacyAndLogoutReachTheirActions() {
        val calls = mutableListOf<Any>()
        val actions = ProfileActions(
            login = {}, retryLogin = {}, cancelLogin = {}, refresh = {},
            saveBio = { calls += "bio:$it" }, savePrivacy = { calls += it }, logout = { calls += "logout" },
            publish = {}, findPeople = {}, openListing = {}, shareListing = {},
        )
        // 3_900 seconds is 65 minutes, which the screen formats as 1 h 5 min.
        val me = MeResponse(UserProfile(id = "usr_1", displayName = "Author", bio = "old"), CloudSettings(), runtimeSeconds = 3_900)
        rule.setContent { ProfileContent(AuthUiState(), ProfileUiState(signedIn = true, me = me), actions) {} }

        rule.onNodeWithText("1 h 5 min").assertExists()
        click(context.getString(R.string.profile_logout))
        // Edit settings is opened before the bio field is looked for.
        click(context.getString(R.string.profile_edit_settings))
        // The bio shows on the profile too; the field is the node that takes text.
        rule.onNode(hasScrollAction()).performScrollToNode(hasSetTextAction())
        rule.onNode(hasSetTextAction()).performTextReplacement("new bio")
        click(context.getString(R.string.profile_save_bio))
        // Toggling stats records a ProfilePrivacyUpdate with showStats false.
        click(context.getString(R.string.profile_show_stats))
        assertEquals(listOf("logout", "bio:new bio", ProfilePrivacyUpdate(showStats = false)), calls)
    }

    // The profile is a lazy list: bring the node in before using it.
    private fun show(text: String) = rule.onNode(hasScrollAction()).performScrollToNode(hasText(text)).let { rule.onNodeWithText(text) }

    /**
     * Every click goes through show, so its target is scrolled in first.
     */
    private fun click(text: String) = show(text).performClick()
}
