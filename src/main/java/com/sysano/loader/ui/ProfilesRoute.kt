/*
 * Renders the profile search destination from the view model's profiles state. It gives
 * ProfilesScreen three callbacks: one stores the search text, one runs the search, and one opens a
 * chosen profile. Each callback is remembered against its dependencies, so it stays the same
 * instance across recompositions.
 */
package com.sysano.loader.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.sysano.loader.data.network.ProfileSearchSummary
import com.sysano.loader.ui.screens.ProfilesScreen

internal class ProfilesRoute(
    private val viewModel: AppViewModel,
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        val state by viewModel.profiles.collectAsStateWithLifecycle()
        ProfilesScreen(
            state,
            remember(viewModel) { { value: String -> viewModel.setProfileSearch(value) } },
            remember(viewModel) { { viewModel.searchProfiles() } },
            remember(viewModel, navController) {
                { profile: ProfileSearchSummary ->
                    viewModel.openPublicProfile(profile)
                    // Called after openPublicProfile, so the profile is already selected when the
                    // route changes.
                    navController.navigate("public-profile")
                }
            }
        )
    }
}
