/*
 * Hosts the Compose UI and connects it to the shared view model. Incoming URIs from the launch
 * intent and from later intents both go through consumeDeepLink: the auth callback goes to one
 * view-model call, and anything the parser accepts goes to another. One-off events from the view
 * model are collected in lifecycleScope, where they become external view or share intents, or a
 * recreation after a locale change.
 */
package com.sysano.loader

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.runtime.getValue
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.sysano.loader.data.PreferencesRepository
import com.sysano.loader.launch.OpenTargetParser
import com.sysano.loader.ui.AppEvent
import com.sysano.loader.ui.AppViewModel
import com.sysano.loader.ui.AppViewModelFactory
import com.sysano.loader.ui.SysanoApp
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    /**
     * The factory gets its container from the application, so this cast needs the manifest to use
     * SysanoApplication.
     */
    private val viewModel: AppViewModel by viewModels {
        val container = (application as SysanoApplication).container
        AppViewModelFactory(application, container)
    }

    override fun attachBaseContext(newBase: Context) {
        // Wrapping the base context here applies the saved locale before any resources are read,
        // and recreate() runs this again.
        super.attachBaseContext(PreferencesRepository.localizedContext(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        consumeDeepLink(intent)

        lifecycleScope.launch {
            viewModel.events.collect(::handleEvent)
        }

        setContent {
            val preferences by viewModel.preferences.collectAsStateWithLifecycle()
            SysanoApp(
                viewModel = viewModel,
                preferences = preferences,
            )
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the stored intent means the intent property holds the latest one rather than
        // the launch intent.
        setIntent(intent)
        consumeDeepLink(intent)
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, such as coming back from the external browser during sign-in.
        viewModel.resumeTelegramAuth()
    }

    private fun consumeDeepLink(intent: Intent?) {
        val uri = intent?.data ?: return
        // Auth callback returns via sysano://auth
        if (uri.scheme == "sysano" && uri.host == "auth") {
            viewModel.completeTelegramAuth(uri)
            // Clearing the data stops the same link from being handled again if this intent is
            // read a second time.
            intent.data = null
            return
        }
        // If the parser returns null, the URI is ignored and the intent keeps its data.
        val openTarget = OpenTargetParser.parse(uri.toString()) ?: return
        viewModel.acceptOpenTarget(openTarget)
        intent.data = null
    }

    private fun handleEvent(event: AppEvent) {
        when (event) {
            is AppEvent.OpenUri -> {
                runCatching {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(event.uri)))
                }.onFailure {
                    // For example, when no installed app can handle the URI, startActivity throws
                    // and the view model is told.
                    viewModel.reportExternalNavigationFailure()
                }
            }
            is AppEvent.ShareText -> {
                // Any failure while sharing is swallowed with no report.
                runCatching {
                    val shareIntent = Intent(Intent.ACTION_SEND)
                        .setType("text/plain")
                        .putExtra(Intent.EXTRA_SUBJECT, event.title)
                        .putExtra(Intent.EXTRA_TEXT, event.text)
                    startActivity(Intent.createChooser(shareIntent, getString(R.string.share_chooser_title)))
                }
            }
            AppEvent.RecreateForLocale -> recreate()
        }
    }
}
