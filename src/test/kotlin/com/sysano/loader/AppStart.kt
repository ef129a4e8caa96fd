package com.sysano.loader

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.onRoot
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import stubs.api.ApiStandIn
import java.io.File

/**
 * The README's start command (`mvn -B test -Dtest=AppStart`; surefire's default includes skip it):
 * starts the API stand-in, then the app as Android starts it (SysanoApplication, then MainActivity)
 * under Robolectric, writes a PNG of the first screen and prints the texts it shows.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    private val standIn = ApiStandIn().start()

    @get:Rule val rule = androidx.compose.ui.test.junit4.v2.createAndroidComposeRule<MainActivity>()

    @Test fun start() {
        try {
            rule.waitForIdle()
            val png = File(System.getProperty("screenshot.dir", "target/screenshots"), "start.png")
            png.parentFile?.mkdirs()
            val bitmap = rule.onRoot().captureToImage().asAndroidBitmap()
            png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            val texts = rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text))
                .fetchSemanticsNodes()
                .flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }
            println("First screen (${png.path}):")
            texts.forEach { println("  $it") }
        } finally {
            standIn.stop()
        }
    }
}
