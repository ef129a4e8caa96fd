package com.sysano.loader

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.startup.InitializationProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.sysano.loader.data.market.MarketQuery
import com.sysano.loader.ui.AppViewModel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import stubs.api.ApiStandIn
import java.io.File
import java.time.Duration

/** The app starts as Android starts it: SysanoApplication builds the container, then MainActivity. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainActivityTest {
    /**
     * Started as a field initializer, so each test instance gets its own server, which stop()
     * shuts down after the test.
     */
    private val standIn = ApiStandIn().start()
    private val app = ApplicationProvider.getApplicationContext<SysanoApplication>()
    /**
     * A plain launch with no data; the deep-link test builds its own intent.
     */
    private val main = Intent(app, MainActivity::class.java)

    /**
     * The empty rule sets no content itself; the UI comes from the activity that ActivityScenario
     * launches.
     */
    @get:Rule val rule = androidx.compose.ui.test.junit4.v2.createEmptyComposeRule()

    @After fun stop() = standIn.stop()

    /**
     * onActivity runs its block on the main thread before returning, so the lateinit is set when
     * it is read; the owner is the activity, so this is the AppViewModel held in its
     * ViewModelStore.
     */
    private fun viewModel(scenario: ActivityScenario<MainActivity>): AppViewModel {
        lateinit var viewModel: AppViewModel
        scenario.onActivity { viewModel = ViewModelProvider(it)[AppViewModel::class.java] }
        return viewModel
    }

    /**
     * onAllNodesWithText tolerates zero or several matches while polling, which a single-node
     * finder would not; gives up after 20 s.
     */
    private fun waitForText(text: String) =
        rule.waitUntil(20_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test fun startsOnTheAccountGate() {
        ActivityScenario.launch<MainActivity>(main).use { scenario ->
            scenario.onActivity { assertTrue(it.application is SysanoApplication) }
            rule.onNodeWithText("Войдите, чтобы начать").assertIsDisplayed()
            rule.onNodeWithText("Войти через Telegram").performScrollTo().assertIsDisplayed()
            // The folder comes from the screenshot.dir property, falling back to
            // target/screenshots, and is created first so that opening the stream cannot fail on a
            // missing parent.
            val png = File(System.getProperty("screenshot.dir", "target/screenshots"), "main.png").apply { parentFile?.mkdirs() }
            // The NATIVE graphics mode on the class lets Robolectric render real pixels for this
            // capture.
            val bitmap = rule.onRoot().captureToImage().asAndroidBitmap()
            png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }

    @Test fun aListingLinkOpensItsDetailOnceTheGateIsPassed() {
        // setClass makes the intent explicit, so no intent resolution is involved; the listing id
        // is the link's last path segment, lst_red_line.
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("https://api.share.example/l/lst_red_line")).setClass(app, MainActivity::class.java)
        ActivityScenario.launch<MainActivity>(link).use { scenario ->
            val viewModel = viewModel(scenario)
            rule.onNodeWithText("Смотреть маркет без входа").performScrollTo().performClick()
            waitForText("Red Line")
            // openTarget going back to null shows the link was taken up; only then is the
            // requested id compared with lst_red_line.
            rule.waitUntil(20_000) { viewModel.openTarget.value == null }
            assertEquals("lst_red_line", viewModel.detail.value.requestedListingId)
        }
    }

    /**
     * The gate first shows its Russian text; after setLanguage("en") the recreated activity's
     * first locale must be "en".
     */
    @Test fun choosingEnglishRecreatesTheActivityInEnglish() {
        ActivityScenario.launch<MainActivity>(main).use { scenario ->
            waitForText("Войдите, чтобы начать")
            viewModel(scenario).setLanguage("en")
            waitForText("Sign in to get started")
            scenario.onActivity { assertEquals("en", it.resources.configuration.locales[0].language) }
        }
    }

    /** Signs in as the gate does: MainActivity opens Telegram, whose bot sends the sysano://auth link back. */
    private fun signIn(scenario: ActivityScenario<MainActivity>, viewModel: AppViewModel) {
        lateinit var activity: MainActivity
        scenario.onActivity { activity = it }
        viewModel.startTelegramAuth()
        // peek leaves the started intent in place; the next line's nextStartedActivity takes it.
        awaitOnMainLooper { shadowOf(activity).peekNextStartedActivity() != null }
        // The start parameter carries the state behind an auth_ prefix: a value of auth_X yields
        // state X.
        val state = requireNotNull(shadowOf(activity).nextStartedActivity.data?.getQueryParameter("start")).removePrefix("auth_")
        // approveSignIn returns the link the bot would send, and it is handed back to the view
        // model as MainActivity would hand it.
        viewModel.completeTelegramAuth(Uri.parse(standIn.approveSignIn(state)))
        awaitOnMainLooper { viewModel.profile.value.me != null }
    }

    @Test fun playTimeIsReportedWhileTheAppIsInTheForeground() {
        // Android starts the manifest's providers before the app; Robolectric starts none by itself.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.sysano.loader.androidx-startup")
        ActivityScenario.launch<MainActivity>(main).use { scenario ->
            val viewModel = viewModel(scenario)
            signIn(scenario, viewModel)
            // Safe to unwrap, because signIn returned only after profile.me became non-null.
            val accountId = viewModel.profile.value.me!!.profile.id
            // The process lifecycle reports the background 700 ms after the last activity stops.
            fun background() = scenario.moveToState(Lifecycle.State.CREATED).also { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)) }
            // After sign-in the first report waits for the next heartbeat (a minute); coming back to
            // the foreground sends it at once.
            background()
            scenario.moveToState(Lifecycle.State.RESUMED)
            awaitOnMainLooper { standIn.runs(accountId).isNotEmpty() }
            background()
            // single() also asserts that going to the background closed the one open run rather
            // than opening another.
            awaitOnMainLooper { standIn.runs(accountId).single().closed }
        }
    }

    @Test fun resetInTheMarketFiltersClearsTheAppliedFilters() {
        ActivityScenario.launch<MainActivity>(main).use { scenario ->
            val viewModel = viewModel(scenario)
            rule.onNodeWithText("Смотреть маркет без входа").performScrollTo().performClick()
            rule.onNodeWithText("Маркет").performClick()
            // The layout filter is set on the view model; the UI is used only for the reset.
            viewModel.updateMarketDraft(MarketQuery(layouts = setOf("left")))
            viewModel.applyMarketFilters()
            // Waits until the applied query carries the layout and the load it started has ended.
            awaitOnMainLooper { viewModel.market.value.query.layouts.isNotEmpty() && !viewModel.market.value.loading }
            rule.onNodeWithText("Фильтры").performClick()
            rule.onNodeWithText("Сбросить").performClick()
            // Reset brings the draft back to the default MarketQuery; the preview count is only
            // final once filtersPreviewLoading is false.
            awaitOnMainLooper { viewModel.market.value.draftQuery == MarketQuery() && !viewModel.market.value.filtersPreviewLoading }
            // The button label includes draftTotal, so it is read after the preview load has
            // settled; a label read earlier would not match.
            rule.onNodeWithText("Показать ${viewModel.market.value.draftTotal}").performClick()
            awaitOnMainLooper { viewModel.market.value.query == MarketQuery() }
        }
    }
}
