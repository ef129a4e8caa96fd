/*
 * Draws a gallery-choice label inside a row from a ListingEditUiState snapshot. While a gallery
 * import runs, a small spinner and gap come first. The localized text follows in every case.
 */
package com.sysano.loader.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.sysano.loader.R
import com.sysano.loader.ui.ListingEditUiState

internal class ListingMediaEditorLabel(private val state: ListingEditUiState) {
    @Composable
    operator fun invoke(scope: RowScope) {
        with(scope) {
            if (state.galleryImporting) {
                CircularProgressIndicator(
                    modifier = Modifier.size(19.dp),
                    strokeWidth = 2.dp
                )
                // The gap appears only with the spinner, so idle text starts flush at the row
                // edge.
                Spacer(Modifier.size(9.dp))
            }
            // gallerySlotsRemaining fills the string resource's format argument.
            Text(stringResource(R.string.listing_edit_choose_gallery, state.gallerySlotsRemaining))
        }
    }
}
