/*
 * Renders AccountGateScreen from state held in a mutableStateOf, and checks that its buttons call
 * login, cancel, retry and browse in the order they are tapped. The test changes the auth phase
 * between taps to reach each button. WAITING shows the waiting text and cancel, and EXPIRED shows
 * the start-again button. The callbacks only record their names, so only the button wiring is
 * checked.
 */
package com.sysano.loader.ui.screens

import android.app.Application
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.sysano.loader.R
import com.sysano.loader.ui.AuthPhase
import com.sysano.loader.ui.AuthUiState
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AccountGateScreenTest {
    @get:Rule val rule = createComposeRule()
    private val context = ApplicationProvider.getApplicationContext<Application>()

    @Test fun signInWaitsCancelsAndRestartsAfterExpiry() {
        val calls = mutableListOf<String>()
        val state = mutableStateOf(AuthUiState())
        rule.setContent {
            AccountGateScreen(state.value, { calls += "login" }, { calls += "retry" }, { calls += "cancel" }, { calls += "browse" })
        }
        rule.onNodeWithText(context.getString(R.string.auth_login_telegram)).performScrollTo().performClick()
        // Changing the state recomposes the screen into the waiting phase.
        state.value = AuthUiState(AuthPhase.WAITING)
        rule.onNodeWithText(context.getString(R.string.auth_waiting)).assertExists()
        rule.onNodeWithText(context.getString(R.string.auth_cancel)).performScrollTo().performClick()
        state.value = AuthUiState(AuthPhase.EXPIRED)
        // Start again calls the retry callback, and the browse button is still on screen in the
        // EXPIRED phase.
        rule.onNodeWithText(context.getString(R.string.auth_start_again_short)).performScrollTo().performClick()
        rule.onNodeWithText(context.getString(R.string.auth_browse_market)).performScrollTo().performClick()
        assertEquals(listOf("login", "cancel", "retry", "browse"), calls)
    }
}
