/*
 * Draws the inner row of the like button: a 19dp heart icon, a 6dp gap, then a label through
 * DetailActionLabel. Both parts switch on state.liked. When it is true, the icon is tinted magenta
 * and the label uses detail_liked. When it is false, the icon uses onSurface and the label uses
 * detail_like. The operator invoke is a RowScope extension, so callers run it inside a Row.
 */
package com.sysano.loader.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Favorite
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.sysano.loader.R
import com.sysano.loader.ui.DetailUiState
import com.sysano.loader.ui.theme.magenta

@Suppress("FunctionName")
internal class LikeButtonContent(
    private val state: DetailUiState,
) {
    @Composable
    operator fun RowScope.invoke() {
        androidx.compose.material3.Icon(
            imageVector = Icons.Rounded.Favorite,
            contentDescription = null,
            modifier = Modifier.size(19.dp),
            tint = if (state.liked) magenta else MaterialTheme.colorScheme.onSurface,
        )
        Spacer(Modifier.width(6.dp))
        // The text is read with stringResource, so it follows the app's current locale resources.
        DetailActionLabel(
            stringResource(if (state.liked) R.string.detail_liked else R.string.detail_like),
        )
    }
}
