package com.sysano.loader.ui.screens

import android.app.Application
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.sysano.loader.R
import com.sysano.loader.data.config.LocalConfigSummary
import com.sysano.loader.ui.PublishUiState
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PublishScreenTest {
    @get:Rule val rule = createComposeRule()
    private val context = ApplicationProvider.getApplicationContext<Application>()

    @Test fun localConfigThroughReviewToPublish() {
        val calls = mutableListOf<String>()
        val config = LocalConfigSummary("cfg_1", "skin", "Neon set", 2, replacementCount = 3)
        val state = mutableStateOf(PublishUiState(localConfigs = listOf(config)))
        val actions = PublishActions(
            loadConfigs = { calls += "load" },
            selectConfig = { calls += "select:${it.id}"; state.value = state.value.copy(selectedLocalConfigKey = it.id, packageJson = """{"schemaVersion":2}""") },
            step = { calls += "step:$it"; state.value = state.value.copy(step = it) },
            edit = { state.value = state.value.it() },
            cover = {}, gallery = {}, clearCover = {}, removeGallery = {},
            submit = { calls += "submit" },
            reset = {},
        )
        rule.setContent { PublishContent(state.value, actions) }

        rule.onNodeWithText("Neon set").performScrollTo().performClick()
        rule.onNodeWithText(context.getString(R.string.action_continue)).performScrollTo().performClick()
        state.value = state.value.copy(title = "Neon", description = "Bright", step = 3, error = "RATE_LIMITED: Too many requests (request id: req_12345678)")
        rule.onNodeWithText(context.getString(R.string.publish_error_rate_limit_title)).performScrollTo()
        rule.onNodeWithText(context.getString(R.string.publish_error_request_id, "req_12345678")).performScrollTo()
        rule.onNodeWithText(context.getString(R.string.action_publish)).performScrollTo().performClick()
        assertEquals(listOf("select:cfg_1", "step:1", "submit"), calls)
    }
}
