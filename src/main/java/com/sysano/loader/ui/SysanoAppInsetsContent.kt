/*
 * Builds the app's navigation graph inside a full-size box painted with a faint magenta radial
 * gradient and inset by the given padding values. Each route string maps to one screen. Screens
 * are fed by the shared AppViewModel, by flows collected with lifecycle awareness, or by the
 * profile and auth State objects read during composition. Moves between routes happen through
 * navController calls made inside callbacks. Some routes hand off to separate route objects or
 * functions.
 */
package com.sysano.loader.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import com.sysano.loader.data.AppPreferences
import com.sysano.loader.data.network.MarketListing
import com.sysano.loader.launch.LaunchStatusStore
import com.sysano.loader.launch.SysanoLaunchService
import com.sysano.loader.ui.screens.DlcScreen
import com.sysano.loader.ui.screens.LibraryActions
import com.sysano.loader.ui.screens.LibraryScreen
import com.sysano.loader.ui.screens.MarketScreen
import com.sysano.loader.ui.screens.ProfileScreen
import com.sysano.loader.ui.screens.PublicProfileScreen
import com.sysano.loader.ui.screens.PublishScreen
import com.sysano.loader.ui.theme.magenta

@Composable
internal fun SysanoAppInsetsContent(
    navController: NavHostController,
    viewModel: AppViewModel,
    profile: State<ProfileUiState>,
    onOpenListing: (MarketListing) -> Unit,
    auth: State<AuthUiState>,
    preferences: AppPreferences,
    paddingValues: PaddingValues
) {
    // The background comes before padding, so the gradient covers the whole box, padded edges
    // included, while the content sits inside the inset.
    Box(
        Modifier.fillMaxSize().background(Brush.radialGradient(listOf(magenta.copy(0.06f), MaterialTheme.colorScheme.background), radius = 850f)).padding(paddingValues)
    ) {
        // The graph opens on "dlc". Routes passed to navigate, such as "publish" and
        // "edit-listing", must match these strings exactly.
        NavHost(navController = navController, startDestination = "dlc") {
            composable("dlc") {
                val context = LocalContext.current
                // Collection pauses while the lifecycle is below STARTED, so the launch status
                // only updates while the screen is visible.
                val launch by LaunchStatusStore.state.collectAsStateWithLifecycle()
                DlcScreen(launch, { SysanoLaunchService.start(context) }, { SysanoLaunchService.stop(context) })
            }
            // Reading profile.value here subscribes this destination, so it recomposes when the
            // profile state changes.
            composable("market") { MarketScreen(navController, viewModel, onOpenListing, profile.value) }
            composable("profile") { ProfileScreen(viewModel, auth.value, profile.value, navController, { navController.navigate("publish") }, { navController.navigate("edit-listing") }, onOpenListing) }
            composable("library") {
                val library by viewModel.libraryCatalog.collectAsStateWithLifecycle()
                // Keyed on viewModel, navController and onOpenListing, so LibraryScreen gets the
                // same actions object across recompositions unless one of those changes.
                val actions = remember(viewModel, navController, onOpenListing) {
                    LibraryActions(
                        ensureLoaded = viewModel::ensureLibraryCatalog,
                        search = viewModel::setLibrarySearch,
                        selectSection = viewModel::setLibrarySection,
                        selectSort = viewModel::setLibrarySort,
                        refresh = viewModel::refreshLibraryCatalog,
                        loadMore = viewModel::loadMoreLibraryCatalog,
                        open = { card -> card.listing?.let(onOpenListing) },
                        edit = { card ->
                            card.listing?.let { listing ->
                                viewModel.startListingEdit(listing)
                                // The edit state is set on the view model before the edit-listing
                                // route is shown.
                                navController.navigate("edit-listing")
                            }
                        },
                        share = { card -> card.listing?.let(viewModel::shareListing) },
                        like = viewModel::toggleLibraryLike,
                        save = viewModel::toggleLibrarySaved,
                    )
                }
                // The current user's profile id is null when either me or its profile is absent.
                LibraryScreen(library, actions, profile.value.me?.profile?.id)
            }
            // The listingId argument is typed as a string, so "detail/abc" yields listingId "abc".
            composable(
                "detail/{listingId}",
                arguments = listOf(navArgument("listingId") { type = NavType.StringType })
            ) { entry ->
                remember(viewModel, preferences, navController) { ListingDetailRoute(viewModel, preferences, navController) }(this, entry)
            }
            composable("profiles") { entry -> remember(viewModel, navController) { ProfilesRoute(viewModel, navController) }(this, entry) }
            composable("public-profile") {
                val profiles by viewModel.profiles.collectAsStateWithLifecycle()
                PublicProfileScreen(
                    state = profiles,
                    onOpenListing = onOpenListing,
                    onBack = remember(viewModel, navController) {
                        {
                            // The public profile is closed on the view model before the entry is
                            // popped.
                            viewModel.closePublicProfile()
                            navController.popBackStack()
                            // popBackStack returns Boolean, so an explicit Unit keeps the lambda's
                            // return type Unit.
                            Unit
                        }
                    }
                )
            }
            // The publish flow is collected only while this destination is composed.
            composable("publish") { val publish by viewModel.publish.collectAsStateWithLifecycle(); PublishScreen(publish, viewModel) }
            composable("edit-listing") { SysanoAppEditListingRoute(viewModel, navController, it) }
            // Both the edit-listing and settings routes receive the current back stack entry as
            // it.
            composable("settings") { SysanoAppSettingsRoute(preferences, viewModel, it) }
        }
    }
}
