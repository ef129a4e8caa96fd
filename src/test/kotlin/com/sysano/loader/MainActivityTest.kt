package com.sysano.loader

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performScrollTo
import org.junit.After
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

    @get:Rule val rule = androidx.compose.ui.test.junit4.v2.createAndroidComposeRule<MainActivity>()

    @After fun stop() = standIn.stop()

    @Test fun startsOnTheAccountGate() {
        assertTrue(rule.activity.application is SysanoApplication)
        rule.waitForIdle()
        rule.onNodeWithText(rule.activity.getString(R.string.account_gate_title)).assertIsDisplayed()
        rule.onNodeWithText(rule.activity.getString(R.string.auth_login_telegram)).performScrollTo().assertIsDisplayed()
        val png = File(System.getProperty("screenshot.dir", "target/screenshots"), "main.png").apply { parentFile?.mkdirs() }
        val bitmap = rule.onRoot().captureToImage().asAndroidBitmap()
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
