/*
 * Binds the listing-edit destination to the shared AppViewModel. It observes the view model's
 * listingEdit state, passes it to EditListingScreen and routes each editing callback to a matching
 * view-model method. Back and cancel both pop the navigation back stack instead. Leaving
 * composition calls clearListingEdit.
 */
package com.sysano.loader.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.sysano.loader.ui.screens.EditListingScreen

@Composable
@Suppress("FunctionNaming")
fun AnimatedContentScope.SysanoAppEditListingRoute(
    viewModel: AppViewModel,
    navController: NavHostController,
    @Suppress("UnusedParameter") backStackEntry: NavBackStackEntry,
) {
    // Collection runs only while the lifecycle is at least STARTED. Each new value recomposes the
    // screen with the latest edit state.
    val listingEdit by viewModel.listingEdit.collectAsStateWithLifecycle()
    // Drop the edit state once the screen leaves composition.
    DisposableEffect(Unit) {
        // The Unit key means recomposition never re-runs this effect, so clearing happens once,
        // including after either back-stack pop below.
        onDispose { viewModel.clearListingEdit() }
    }
    EditListingScreen(
        state = listingEdit,
        onTitleChange = remember(viewModel) { viewModel::setListingEditTitle },
        onDescriptionChange = remember(viewModel) { viewModel::setListingEditDescription },
        onTagsChange = remember(viewModel) { viewModel::setListingEditTags },
        onSave = remember(viewModel) { viewModel::saveListingEdit },
        onClassChange = remember(viewModel) { viewModel::setListingEditClass },
        onCancelMediaImport = remember(viewModel) { viewModel::cancelListingEditMedia },
        onImportCover = remember(viewModel) { viewModel::importListingEditCover },
        onImportGallery = remember(viewModel) { viewModel::importListingEditGallery },
        onClearCover = remember(viewModel) { viewModel::clearListingEditCover },
        onClearGallery = remember(viewModel) { viewModel::clearListingEditGallery },
        onMoveGalleryToCover = remember(viewModel) { viewModel::moveListingEditGalleryItemToCover },
        onRemoveGallerySlot = remember(viewModel) { viewModel::removeListingEditGallerySlot },
        onBack = remember(navController) { { navController.popBackStack() } },
        onCancelEdit = remember(navController) { { navController.popBackStack() } },
    )
}
