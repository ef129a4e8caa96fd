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
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import com.sysano.loader.data.AppPreferences
import com.sysano.loader.data.network.MarketListing
import com.sysano.loader.ui.screens.PublicProfileScreen
import com.sysano.loader.ui.screens.PublishScreen
import com.sysano.loader.ui.theme.magenta

/**
 * Hosts every route inside the scaffold; paddingValues keeps screen content clear of the bars.
 */
@Composable
private fun SysanoAppInsetsContent(
    navController: NavHostController,
    viewModel: AppViewModel,
    profile: State<ProfileUiState>,
    onOpenListing: (MarketListing) -> Unit,
    auth: State<AuthUiState>,
    preferences: AppPreferences,
    paddingValues: PaddingValues
) {
    // Padding comes after the background, so the gradient fills the whole area while content stays
    // inset.
    Box(
        Modifier.fillMaxSize().background(Brush.radialGradient(listOf(magenta.copy(0.06f), MaterialTheme.colorScheme.background), radius = 850f)).padding(paddingValues)
    ) {
        // Routes are plain strings, so each navigate call must match a route here exactly.
        NavHost(navController = navController, startDestination = "dlc") {
            composable("dlc") { DlcManagerScreen(viewModel, profile.value) }
            composable("market") { MarketScreen(navController, viewModel, onOpenListing, profile.value) }
            composable("profile") { ProfileScreen(viewModel, auth.value, profile.value, navController, { navController.navigate("publish") }, { navController.navigate("edit-listing") }, onOpenListing) }
            composable("library") { LibraryScreen(navController, viewModel, onOpenListing, profile.value) }
            composable(
                "detail/{listingId}",
                arguments = listOf(navArgument("listingId") { type = NavType.StringType })
            ) { entry ->
                val id = entry.arguments?.getString("listingId").orEmpty()
                ListingDetailScreen(
                    listingId = id,
                    viewModel = viewModel,
                    senderUsername = preferences.senderUsername,
                    onBack = { navController.popBackStack() }
                )
            }
            composable("profiles") { ProfilesScreen(viewModel, navController) }
            composable("public-profile") {
                // Collection pauses while this destination is below STARTED.
                val profiles by viewModel.profiles.collectAsStateWithLifecycle()
                PublicProfileScreen(
                    state = profiles,
                    onSubscribe = remember(viewModel) { viewModel::subscribeToPublicProfile },
                    onOpenListing = onOpenListing,
                    onBack = remember(viewModel) { viewModel::closePublicProfile }
                )
            }
            composable("publish") { val s by viewModel.publish.collectAsStateWithLifecycle(); PublishScreen(s, viewModel) }
            composable("edit-listing") { EditPublicListingScreen(viewModel, onBack = { navController.popBackStack() }) }
            composable("settings") { SettingsScreen(preferences, viewModel) }
        }
    }
}
