package com.sysano.loader

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.sysano.loader.ui.AppViewModel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import stubs.api.ApiStandIn
import java.io.File

/** The app starts as Android starts it: SysanoApplication builds the container, then MainActivity. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainActivityTest {
    private val standIn = ApiStandIn().start()
    private val app = ApplicationProvider.getApplicationContext<SysanoApplication>()
    private val main = Intent(app, MainActivity::class.java)

    @get:Rule val rule = androidx.compose.ui.test.junit4.v2.createEmptyComposeRule()

    @After fun stop() = standIn.stop()

    private fun viewModel(scenario: ActivityScenario<MainActivity>): AppViewModel {
        lateinit var viewModel: AppViewModel
        scenario.onActivity { viewModel = ViewModelProvider(it)[AppViewModel::class.java] }
        return viewModel
    }

    private fun waitForText(text: String) =
        rule.waitUntil(20_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test fun startsOnTheAccountGate() {
        ActivityScenario.launch<MainActivity>(main).use { scenario ->
            scenario.onActivity { assertTrue(it.application is SysanoApplication) }
            rule.onNodeWithText(app.getString(R.string.account_gate_title)).assertIsDisplayed()
            rule.onNodeWithText(app.getString(R.string.auth_login_telegram)).performScrollTo().assertIsDisplayed()
            val png = File(System.getProperty("screenshot.dir", "target/screenshots"), "main.png").apply { parentFile?.mkdirs() }
            val bitmap = rule.onRoot().captureToImage().asAndroidBitmap()
            png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }

    @Test fun aListingLinkOpensItsDetailOnceTheGateIsPassed() {
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("https://api.share.example/l/lst_red_line")).setClass(app, MainActivity::class.java)
        ActivityScenario.launch<MainActivity>(link).use { scenario ->
            val viewModel = viewModel(scenario)
            rule.onNodeWithText(app.getString(R.string.auth_browse_market)).performScrollTo().performClick()
            waitForText("Red Line")
            rule.waitUntil(20_000) { viewModel.openTarget.value == null }
            assertEquals("lst_red_line", viewModel.detail.value.requestedListingId)
        }
    }

    @Test fun choosingEnglishRecreatesTheActivityInEnglish() {
        ActivityScenario.launch<MainActivity>(main).use { scenario ->
            viewModel(scenario).setLanguage("en")
            waitForText("Sign in to get started")
            scenario.onActivity { assertEquals("en", it.resources.configuration.locales[0].language) }
        }
    }
}
