/*
 * Shared Compose building blocks for the app's screens. None of them holds state: callers pass
 * text, content and callbacks, and an optional callback decides whether a retry button appears.
 * Both retry buttons take their label from R.string.action_retry, and the theme's magenta marks
 * highlighted values and the spinner.
 */
package com.sysano.loader.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ErrorOutline
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.sysano.loader.R
import com.sysano.loader.ui.theme.magenta

/** The rounded card every screen groups its content in. */
@Composable
fun PremiumSurface(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    // The tonal elevation of 1 dp tints the surface colour slightly, and the 26 dp corners give
    // every card the same outline.
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(26.dp),
        color = MaterialTheme.colorScheme.surface,
        tonalElevation = 1.dp,
    ) {
        // Children stack with no padding or spacing of their own, so callers add both.
        Column(content = content)
    }
}

/** The main call to action of a screen, in the accent colour. */
@Composable
fun PrimaryAction(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    icon: ImageVector? = null,
) {
    // The 52 dp height is added after the caller's modifier chain, and the accent colour comes
    // from the theme's primary.
    Button(
        onClick = onClick,
        modifier = modifier.height(52.dp),
        enabled = enabled,
        shape = RoundedCornerShape(16.dp),
        colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.primary),
    ) {
        // Without an icon, only the label is shown. The icon has no content description because
        // the text beside it already names the action.
        if (icon != null) {
            Icon(icon, null, Modifier.size(20.dp))
            Spacer(Modifier.width(8.dp))
        }
        Text(text, fontWeight = FontWeight.SemiBold)
    }
}

/** A value over its label; used for profile stats. */
@Composable
fun Metric(value: String, label: String, modifier: Modifier = Modifier) {
    Column(modifier, verticalArrangement = Arrangement.spacedBy(2.dp)) {
        // Only the value takes the magenta accent; the label stays in the muted on-surface colour.
        Text(value, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold, color = magenta)
        Text(label, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

/**
 * A centred title and explanation. fill makes it take the whole screen; action adds a retry button.
 */
@Composable
fun EmptyState(
    title: String,
    body: String,
    fill: Boolean = false,
    action: (() -> Unit)? = null,
) {
    // fill switches between taking the whole screen and the full width only. The vertical centring
    // has an effect only when fill leaves extra height.
    Column(
        (if (fill) Modifier.fillMaxSize() else Modifier.fillMaxWidth()).padding(horizontal = 28.dp, vertical = 40.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center)
        Text(body, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.Center)
        // The button always reads as retry, whatever the action does.
        if (action != null) FilledTonalButton(action) { Text(stringResource(R.string.action_retry)) }
    }
}

/** An error message in the error colour; retry adds a button. */
@Composable
fun ErrorBanner(message: String, modifier: Modifier = Modifier, onRetry: (() -> Unit)? = null) {
    // The background is the error colour at 12% opacity, so the text and icon in full error colour
    // stand out against it.
    Surface(
        modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        color = MaterialTheme.colorScheme.error.copy(alpha = 0.12f),
    ) {
        Row(Modifier.padding(horizontal = 14.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Rounded.ErrorOutline, null, Modifier.size(20.dp), tint = MaterialTheme.colorScheme.error)
            Spacer(Modifier.width(10.dp))
            // weight(1f) gives the message the width left over, so a long message wraps and the
            // retry button stays at the end.
            Text(message, Modifier.weight(1f), color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium)
            if (onRetry != null) FilledTonalButton(onRetry) { Text(stringResource(R.string.action_retry)) }
        }
    }
}

/** A small spinner row shown under content that is being refreshed. */
@Composable
fun LoadingRow(modifier: Modifier = Modifier) {
    // The spinner is centred horizontally, with 12 dp above and below it.
    Row(modifier.fillMaxWidth().padding(vertical = 12.dp), horizontalArrangement = Arrangement.Center) {
        CircularProgressIndicator(Modifier.size(24.dp), color = magenta, strokeWidth = 2.dp)
    }
}
