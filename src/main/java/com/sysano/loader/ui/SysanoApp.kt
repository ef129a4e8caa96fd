/*
 * Builds the loader's root Compose UI. While the account gate is on and no one is signed in, only
 * the gate screen is shown; otherwise a Scaffold shows a top bar, a bottom bar for four main
 * destinations, the navigation content, and a private-share dialog on top. All state comes from
 * AppViewModel flows, read with collectAsStateWithLifecycle. One NavController, created after the
 * gate check, carries both tab switches and deep-link targets. A LaunchedEffect turns each target
 * into a screen or dialog and then clears it. Listing ids must match a pattern before they go into
 * a "detail/..." route. Each route is cut to its first segment before the bars pick a title and
 * decide whether to show.
 */
package com.sysano.loader.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.automirrored.rounded.LibraryBooks
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material.icons.rounded.RocketLaunch
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material.icons.rounded.Storefront
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.sysano.loader.R
import com.sysano.loader.data.AppPreferences
import com.sysano.loader.data.market.MarketApplyPhase
import com.sysano.loader.data.network.MarketListing
import com.sysano.loader.launch.OpenTarget
import com.sysano.loader.ui.screens.AccountGateScreen
import com.sysano.loader.ui.theme.SysanoTheme

/**
 * The list order is the order of the bottom bar items. Only routes listed here count as main
 * routes. A main route gets the logo and a settings button in the top bar, plus the bottom bar;
 * any other route gets a back arrow and no bottom bar.
 */
private val MainDestinations = listOf(
    MainDestination("dlc", R.string.nav_dlc, Icons.Rounded.RocketLaunch),
    MainDestination("market", R.string.nav_market, Icons.Rounded.Storefront),
    MainDestination("library", R.string.nav_library, Icons.AutoMirrored.Rounded.LibraryBooks),
    MainDestination("profile", R.string.nav_profile, Icons.Rounded.Person),
)

private const val DETAIL_ROUTE_ARGUMENT = "listingId"
/**
 * Expands to "detail/{listingId}". The braces mark the argument, so a route such as "detail/abc"
 * fills listingId with "abc".
 */
private const val DETAIL_ROUTE_PATTERN = "detail/{$DETAIL_ROUTE_ARGUMENT}"

// Listing ids that are safe to place into a navigation route.
private val SafeListingId = Regex("""^[A-Za-z0-9][A-Za-z0-9_-]{2,63}$""")

/**
 * Returns null when the pattern rejects the id, and callers then skip navigation. The pattern
 * allows 3 to 64 characters. For example, "ab-c" gives "detail/ab-c", "a1" is too short and gives
 * null, and "a/b" gives null because the slash would add a route segment.
 */
internal fun listingDetailRoute(listingId: String): String? =
    listingId.takeIf(SafeListingId::matches)?.let { "detail/$it" }

/**
 * True only for a valid id that differs from the id already requested in the state. If the state
 * holds "abc", then "abc" gives false and "abd" gives true. An id the pattern rejects always gives
 * false.
 */
internal fun detailNeedsRestore(state: DetailUiState, listingId: String): Boolean =
    SafeListingId.matches(listingId) && state.requestedListingId != listingId

// Drops route arguments, e.g. "detail/{listingId}" becomes "detail".
internal fun canonicalLoaderRoute(route: String): String =
    route.substringBefore('/')

// Route names used outside SysanoAppInsetsContent's NavHost.
private object LoaderRoutes {
    const val Dlc = "dlc"
    // Settings is not in MainDestinations, so on this route the top bar shows a back arrow and the
    // bottom bar is hidden.
    const val Settings = "settings"
}

/**
 * Root composable. The gate screen and the main UI are both inside SysanoTheme, so both use the
 * theme built from preferences.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SysanoApp(viewModel: AppViewModel, preferences: AppPreferences) {
    SysanoTheme(preferences) {
        // profileState and authState are kept as State objects, not only unwrapped, because they
        // are passed whole to SysanoAppInsetsContent.
        val profileState = viewModel.profile.collectAsStateWithLifecycle()
        val profile by profileState
        val authState = viewModel.auth.collectAsStateWithLifecycle()
        val auth by authState
        val accountGate by viewModel.accountGate.collectAsStateWithLifecycle()
        val privateShare by viewModel.privateShare.collectAsStateWithLifecycle()
        // When accountGate turns false or the profile becomes signed in, recomposition falls
        // through to the main UI.
        if (accountGate && !profile.signedIn) {
            AccountGateScreen(
                state = auth,
                onLogin = viewModel::startTelegramAuth,
                onRetry = viewModel::retryTelegramAuth,
                onCancel = viewModel::cancelTelegramAuth,
                onBrowse = viewModel::continueWithoutAccount,
            )
            // Returning here means rememberNavController is never reached while gated, so the
            // navigation state is created only once the gate is passed.
            return@SysanoTheme
        }
        val navController = rememberNavController()
        // Remembered per viewModel and navController, so the same lambda is passed down on each
        // recomposition. The view model gets the listing before navigation starts. An id the
        // pattern rejects does nothing at all.
        val openListing: (MarketListing) -> Unit = remember(viewModel, navController) {
            { listing: MarketListing ->
                listingDetailRoute(listing.id)?.let { route ->
                    viewModel.openListing(listing)
                    navController.navigate(route)
                }
            }
        }
        val openTarget by viewModel.openTarget.collectAsStateWithLifecycle()
        // Keyed on openTarget, so the effect runs again each time the target changes, including
        // when it is cleared to null.
        LaunchedEffect(openTarget) {
            when (val target = openTarget) {
                is OpenTarget.PrivateShare, is OpenTarget.Receipt -> {
                    viewModel.openPrivateShare(target)
                    // launchSingleTop stops a second dlc screen from being stacked when dlc is
                    // already on top.
                    navController.navigate(LoaderRoutes.Dlc) { launchSingleTop = true }
                    viewModel.clearOpenTarget()
                }
                is OpenTarget.PublicListing -> {
                    // The target is cleared only when fetchListing returns a listing. An unsafe id
                    // still clears it, but nothing navigates.
                    viewModel.fetchListing(target.listingId)?.let { listing ->
                        listingDetailRoute(listing.id)?.let { route ->
                            viewModel.openListing(listing)
                            navController.navigate(route)
                        }
                        viewModel.clearOpenTarget()
                    }
                }
                null -> Unit
            }
        }
        val backStackEntry by navController.currentBackStackEntryAsState()
        // Before the graph has a back stack entry, the route falls back to "dlc", so the bars
        // render as the dlc tab.
        val rawCurrentRoute = backStackEntry?.destination?.route ?: "dlc"
        // For example, "detail/{listingId}" becomes "detail", which is the key the top bar title
        // uses.
        val currentRoute = canonicalLoaderRoute(rawCurrentRoute)
        val isMainRoute = currentRoute in MainDestinations.map { it.route }
        val background = MaterialTheme.colorScheme.background

        Scaffold(
            topBar = {
                LoaderTopBar(
                    route = currentRoute,
                    isMain = isMainRoute,
                    onBack = { navController.navigateUp() },
                    onSettings = { navController.navigate(LoaderRoutes.Settings) },
                )
            },
            bottomBar = {
                LoaderBottomBar(
                    route = currentRoute,
                    visible = isMainRoute,
                    onNavigate = {
                        navController.navigate(it) {
                            // Popping to the start destination with saveState keeps one tab's
                            // stack at a time. restoreState brings back the saved stack of the tab
                            // being opened, and launchSingleTop stops a reselected tab from
                            // pushing a duplicate.
                            popUpTo(navController.graph.findStartDestination().id) { saveState = true }
                            launchSingleTop = true
                            restoreState = true
                        }
                    },
                )
            },
            containerColor = background,
        ) { padding ->
            SysanoAppInsetsContent(navController, viewModel, profileState, openListing, authState, preferences, padding)
        }
        // Drawn after the Scaffold, so the dialog sits over the content. It is shown only while
        // the state is visible.
        if (privateShare.visible) {
            PrivateShareDialog(
                state = privateShare,
                onApply = viewModel::applyPrivateShare,
                onRetry = viewModel::retryPrivateShare,
                onDismiss = viewModel::dismissPrivateShare,
            )
        }
    }
}

@Composable
private fun PrivateShareDialog(
    state: PrivateShareUiState,
    onApply: () -> Unit,
    onRetry: () -> Unit,
    onDismiss: () -> Unit,
) {
    // While busy, tapping outside or pressing back does nothing and the cancel button is hidden.
    // The user therefore cannot dismiss the dialog in the middle of resolving or applying.
    val busy = state.phase in setOf(PrivateSharePhase.RESOLVING, PrivateSharePhase.APPLYING)
    AlertDialog(
        onDismissRequest = { if (!busy) onDismiss() },
        title = {
            Text(
                state.title.ifBlank { stringResource(R.string.private_share_title) },
                style = MaterialTheme.typography.headlineSmall,
                fontWeight = FontWeight.SemiBold,
            )
        },
        text = {
            Column(Modifier.fillMaxWidth()) {
                // The dialog body changes with the phase. Progress phases show a spinner with a
                // label, READY describes the share, and ERROR shows the error text.
                when (state.phase) {
                    PrivateSharePhase.WAITING_FOR_AUTH -> Text(stringResource(R.string.private_share_waiting_auth))
                    PrivateSharePhase.RESOLVING -> PrivateShareProgress(stringResource(R.string.private_share_resolving))
                    PrivateSharePhase.READY -> {
                        // Any type other than "theme", including an empty one, is labelled as a
                        // skin.
                        val kind = if (state.type == "theme") {
                            stringResource(R.string.private_share_kind_theme)
                        } else {
                            stringResource(R.string.private_share_kind_skin)
                        }
                        Text(kind, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelLarge)
                        if (state.description.isNotBlank()) {
                            Spacer(Modifier.height(12.dp))
                            Text(state.description, style = MaterialTheme.typography.bodyMedium)
                        }
                        Spacer(Modifier.height(12.dp))
                        Text(
                            stringResource(R.string.private_share_security_note),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    // The label follows the finer applyPhase stage through privateApplyPhaseLabel.
                    PrivateSharePhase.APPLYING -> PrivateShareProgress(
                        stringResource(state.applyPhase.privateApplyPhaseLabel()),
                    )
                    PrivateSharePhase.APPLIED -> Text(stringResource(R.string.private_share_applied))
                    // The error text from the state is shown if present; otherwise a generic
                    // message is used.
                    PrivateSharePhase.ERROR -> Text(
                        state.error ?: stringResource(R.string.private_share_error),
                        color = MaterialTheme.colorScheme.error,
                    )
                    // HIDDEN leaves the body empty.
                    PrivateSharePhase.HIDDEN -> Unit
                }
            }
        },
        confirmButton = {
            when {
                // The first true branch wins, so apply takes priority over retry, and retry over
                // OK. In a phase such as RESOLVING none of them is true, and no confirm button is
                // shown.
                state.canApply -> Button(onClick = onApply) { Text(stringResource(R.string.private_share_apply)) }
                state.canRetry -> Button(onClick = onRetry) { Text(stringResource(R.string.action_retry)) }
                state.phase == PrivateSharePhase.APPLIED -> Button(onClick = onDismiss) { Text(stringResource(android.R.string.ok)) }
            }
        },
        dismissButton = {
            if (!busy && state.phase != PrivateSharePhase.APPLIED) {
                // The cancel button is hidden after APPLIED because the OK button dismisses the
                // dialog there.
                TextButton(onClick = onDismiss) { Text(stringResource(R.string.action_cancel)) }
            }
        },
    )
}

@Composable
private fun PrivateShareProgress(label: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        CircularProgressIndicator(Modifier.size(22.dp), strokeWidth = 2.dp)
        Spacer(Modifier.width(12.dp))
        Text(label, style = MaterialTheme.typography.bodyMedium)
    }
}

/**
 * DOWNLOADING and null both fall back to the generic resolving label. The when is exhaustive over
 * the enum plus null, so a new MarketApplyPhase value will not compile until it is mapped here.
 */
private fun MarketApplyPhase?.privateApplyPhaseLabel(): Int = when (this) {
    MarketApplyPhase.VERIFYING -> R.string.private_share_phase_verifying
    MarketApplyPhase.IMPORTING -> R.string.private_share_phase_importing
    MarketApplyPhase.PREFLIGHT -> R.string.private_share_phase_preflight
    MarketApplyPhase.APPLYING -> R.string.private_share_phase_applying
    MarketApplyPhase.CONFIRMING -> R.string.private_share_phase_confirming
    MarketApplyPhase.DOWNLOADING, null -> R.string.private_share_resolving
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun LoaderTopBar(route: String, isMain: Boolean, onBack: () -> Unit, onSettings: () -> Unit) {
    TopAppBar(
        title = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The logo is shown only on main routes; other routes show a back arrow instead.
                if (isMain) {
                    Image(painterResource(R.drawable.logo_brand), null, Modifier.size(34.dp))
                    Spacer(Modifier.width(10.dp))
                }
                // The title is chosen by the first-segment route. Routes not listed here,
                // including all four main tabs, show the app name.
                Text(
                    when (route) {
                        "settings" -> stringResource(R.string.settings_title)
                        "detail" -> stringResource(R.string.topbar_config)
                        "publish" -> stringResource(R.string.topbar_new_publication)
                        "public-profile" -> stringResource(R.string.topbar_author_profile)
                        "profiles" -> stringResource(R.string.topbar_author_search)
                        "edit-listing" -> stringResource(R.string.topbar_edit_publication)
                        else -> stringResource(R.string.app_name)
                    },
                    fontWeight = FontWeight.SemiBold,
                )
            }
        },
        navigationIcon = {
            if (!isMain) IconButton(onBack) { Icon(Icons.AutoMirrored.Rounded.ArrowBack, null) }
        },
        actions = {
            if (isMain) IconButton(onSettings) { Icon(Icons.Rounded.Settings, null) }
        },
        colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.background.copy(alpha = .96f)),
    )
}

@Composable
private fun LoaderBottomBar(route: String, visible: Boolean, onNavigate: (String) -> Unit) {
    // Returning before NavigationBar means the bar takes no space on routes that are not main
    // routes.
    if (!visible) return
    NavigationBar(containerColor = MaterialTheme.colorScheme.surface, tonalElevation = 0.dp) {
        // An item is selected when the first-segment route equals its route, so "detail" selects
        // no tab. The bar is hidden on that route in any case.
        MainDestinations.forEach { dest ->
            NavigationBarItem(
                selected = route == dest.route,
                onClick = { onNavigate(dest.route) },
                icon = { Icon(dest.icon, null, Modifier.size(22.dp)) },
                label = { Text(stringResource(dest.labelRes), maxLines = 1) },
            )
        }
    }
}
