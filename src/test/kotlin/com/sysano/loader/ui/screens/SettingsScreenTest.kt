package com.sysano.loader.ui.screens

import android.app.Application
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.sysano.loader.R
import com.sysano.loader.data.AppPreferences
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SettingsScreenTest {
    @get:Rule val rule = createComposeRule()
    private val context = ApplicationProvider.getApplicationContext<Application>()

    @Test fun eachControlHandsItsChangeOn() {
        val changes = mutableListOf<String>()
        rule.setContent {
            SettingsContent(
                preferences = AppPreferences(),
                signedIn = true,
                onLanguage = { changes += "language:$it" },
                onTheme = { changes += "theme:$it" },
                onReducedMotion = { changes += "motion:$it" },
                onAutoSync = { changes += "sync:$it" },
                onReleaseChannel = { changes += "channel:$it" },
                onTelegram = {},
            )
        }
        rule.onNodeWithText(context.getString(R.string.settings_language_en)).performClick()
        // The language already chosen is no change.
        rule.onNodeWithText(context.getString(R.string.settings_language_ru)).performClick()
        rule.onNodeWithText("Ivory").performClick()
        rule.onNodeWithText(context.getString(R.string.settings_reduced_motion)).performScrollTo().performClick()
        rule.onNodeWithText(context.getString(R.string.settings_auto_sync)).performScrollTo().performClick()
        rule.onNodeWithText("Beta").performScrollTo().performClick()
        assertEquals(listOf("language:en", "theme:ivory", "motion:true", "sync:false", "channel:beta"), changes)
    }
}
