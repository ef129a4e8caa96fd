/*
 * Draws the inner row of the apply button from the DetailUiState passed in at construction. While
 * applyLoading is true it shows a 20dp progress ring tinted onPrimary, otherwise a bolt icon, then
 * an 8dp gap and the label from applyButtonText. invoke is an operator extension on RowScope, so
 * it can only be called inside a RowScope.
 */
package com.sysano.loader.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Bolt
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.sysano.loader.ui.DetailUiState

@Suppress("FunctionName")
internal class ApplyButtonContent(
    private val state: DetailUiState,
) {
    @Composable
    operator fun RowScope.invoke() {
        if (state.applyLoading) {
            CircularProgressIndicator(
                modifier = Modifier.size(20.dp),
                color = MaterialTheme.colorScheme.onPrimary,
                strokeWidth = 2.dp,
            )
        } else {
            // The description is left null because the Text beside it already names the action.
            Icon(Icons.Rounded.Bolt, contentDescription = null)
        }
        Spacer(Modifier.width(8.dp))
        Text(applyButtonText(state))
    }
}
