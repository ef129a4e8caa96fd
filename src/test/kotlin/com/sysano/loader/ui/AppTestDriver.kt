package com.sysano.loader.ui

import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.rules.ActivityScenarioRule
import com.sysano.loader.MainActivity
import com.sysano.loader.R
import org.robolectric.Shadows.shadowOf
import stubs.api.ApiStandIn
import java.time.Duration

/** Drives the running app: waits for its background work, signs in, hands it links. */
internal class AppTestDriver(
    private val rule: AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>,
    private val standIn: ApiStandIn,
) {
    val activity: MainActivity get() = rule.activity
    val viewModel: AppViewModel get() = ViewModelProvider(activity)[AppViewModel::class.java]

    fun text(id: Int, vararg args: Any): String = activity.getString(id, *args)

    /** Runs the main looper (and so its delays) while network threads answer, until [done]. */
    fun await(timeoutMillis: Long = 15_000, done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + timeoutMillis
        while (!done()) {
            check(System.currentTimeMillis() < deadline) { "condition not met in ${timeoutMillis}ms" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(5)
        }
        rule.waitForIdle()
    }

    fun awaitText(value: String) = await { rule.onAllNodesWithText(value).fetchSemanticsNodes().isNotEmpty() }

    fun click(value: String) {
        awaitText(value)
        rule.onNodeWithText(value).performClick()
        rule.waitForIdle()
    }

    /** An intent arriving at the running activity, as Android hands it to a singleTask activity. */
    fun deliver(link: String) {
        val onNewIntent = android.app.Activity::class.java.getDeclaredMethod("onNewIntent", Intent::class.java)
        onNewIntent.isAccessible = true
        onNewIntent.invoke(activity, Intent(Intent.ACTION_VIEW, Uri.parse(link)))
        rule.waitForIdle()
    }

    /** Sign-in from the gate: Telegram opens, the bot approves, its sysano://auth link comes back. */
    fun signIn(displayName: String = "Tester") {
        click(text(R.string.auth_login_telegram))
        var opened: Intent? = null
        await { shadowOf(activity).nextStartedActivity?.also { opened = it } != null }
        val state = requireNotNull(opened?.data?.getQueryParameter("start")).removePrefix("auth_")
        deliver(standIn.approveSignIn(state, displayName = displayName))
        await { viewModel.profile.value.me != null }
    }
}
