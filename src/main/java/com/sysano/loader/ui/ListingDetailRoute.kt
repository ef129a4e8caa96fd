/*
 * Renders the listing detail destination. It reads the listing id from the back-stack arguments,
 * collects the view model's detail state and works out whether that state needs restoring for this
 * id. It then passes the state and view-model-bound actions to ListingDetailScreen. Tapping the
 * author selects a public profile, then navigates to it.
 */
package com.sysano.loader.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.sysano.loader.data.AppPreferences
import com.sysano.loader.data.network.ProfileSearchSummary
import com.sysano.loader.ui.screens.ListingDetailScreen

internal class ListingDetailRoute(
    private val viewModel: AppViewModel,
    private val preferences: AppPreferences,
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // A missing bundle or key gives an empty string rather than null.
        val listingId = backStackEntry.arguments?.getString("listingId").orEmpty()
        // Recomposes on each new detail value, collecting only while the lifecycle is at least
        // started.
        val detail by viewModel.detail.collectAsStateWithLifecycle()
        val isRestoring = detailNeedsRestore(detail, listingId)
        // The second argument is the effect's body, and only listingId is a key. The effect
        // restarts when the id changes, but not when isRestoring alone changes.
        LaunchedEffect(listingId, detailRestoreBlock(isRestoring, viewModel, listingId))
        // Arguments are positional and follow ListingDetailScreen's parameter order. Each remember
        // keyed on the view model keeps an action as the same instance across recompositions.
        ListingDetailScreen(
            detail,
            isRestoring,
            preferences.reducedMotion,
            remember(viewModel) { retryDetailAction(viewModel) },
            remember(viewModel) { toggleLikeAction(viewModel) },
            remember(viewModel) { toggleSavedAction(viewModel) },
            remember(viewModel) { shareListingAction(viewModel) },
            remember(viewModel) { applyListingAction(viewModel) },
            remember(detail, viewModel, navController) {
                {
                    // Keyed on detail, so the tap reads the current listing. A null listing or
                    // author makes it do nothing, and a null updatedAt becomes empty.
                    detail.listing
                        ?.author
                        ?.let { author ->
                            viewModel.openPublicProfile(
                                ProfileSearchSummary(
                                    author.id,
                                    author.displayName,
                                    author.username,
                                    author.avatarUrl,
                                    detail.listing?.updatedAt.orEmpty()
                                )
                            )
                            // Runs after openPublicProfile, so the profile is selected before
                            // navigation.
                            navController.navigate("public-profile")
                        }
                    // Makes the lambda's result Unit whether or not the let chain ran.
                    Unit
                }
            },
            remember(viewModel) { retryCompositionAction(viewModel) }
        )
    }
}

// The detail screen's actions, in ListingDetailScreen's parameter order, bound to the view model.
private fun retryDetailAction(viewModel: AppViewModel): () -> Unit = viewModel::retryCurrentDetail
private fun toggleLikeAction(viewModel: AppViewModel): () -> Unit = viewModel::toggleLike
private fun toggleSavedAction(viewModel: AppViewModel): () -> Unit = viewModel::toggleSaved
private fun shareListingAction(viewModel: AppViewModel): () -> Unit = viewModel::shareCurrentListing
private fun applyListingAction(viewModel: AppViewModel): () -> Unit = viewModel::applyCurrentListing
private fun retryCompositionAction(viewModel: AppViewModel): () -> Unit = viewModel::retryCurrentComposition
