/*
 * Draws the inner row of the save button: a 19dp bookmark icon, a 6dp gap, then a
 * DetailActionLabel. Both parts switch on state.saved. When it is true, the icon is magenta and
 * the label uses detail_in_library. When it is false, the icon uses onSurface and the label uses
 * library_save. Its layout matches the like button, so the two sit evenly side by side.
 */
package com.sysano.loader.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Bookmark
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.sysano.loader.R
import com.sysano.loader.ui.DetailUiState
import com.sysano.loader.ui.theme.magenta

@Suppress("FunctionName")
internal class SaveButtonContent(
    private val state: DetailUiState,
) {
    @Composable
    operator fun RowScope.invoke() {
        // The icon has no description because the label next to it gives the meaning.
        androidx.compose.material3.Icon(
            imageVector = Icons.Rounded.Bookmark,
            contentDescription = null,
            modifier = Modifier.size(19.dp),
            tint = if (state.saved) magenta else MaterialTheme.colorScheme.onSurface,
        )
        Spacer(Modifier.width(6.dp))
        DetailActionLabel(
            stringResource(if (state.saved) R.string.detail_in_library else R.string.library_save),
        )
    }
}
