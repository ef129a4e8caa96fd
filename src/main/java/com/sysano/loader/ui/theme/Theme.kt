package com.sysano.loader.ui.theme

import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.graphics.Color
import com.sysano.loader.data.AppPreferences

/** The brand accent shared by every theme. */
val magenta = Color(0xFFD63AF9)

private val Obsidian = darkColorScheme(
    primary = magenta,
    onPrimary = Color(0xFF1A0621),
    secondary = Color(0xFFB68BC6),
    background = Color(0xFF0E0B11),
    onBackground = Color(0xFFF1EDF3),
    surface = Color(0xFF17131B),
    onSurface = Color(0xFFF1EDF3),
    surfaceVariant = Color(0xFF262029),
    onSurfaceVariant = Color(0xFFB3ABB8),
    outline = Color(0xFF4A424F),
    error = Color(0xFFFF6B81),
)

private val Graphite = darkColorScheme(
    primary = magenta,
    onPrimary = Color(0xFF1A0621),
    secondary = Color(0xFFB0A8B6),
    background = Color(0xFF1A1B1E),
    onBackground = Color(0xFFECECEF),
    surface = Color(0xFF232428),
    onSurface = Color(0xFFECECEF),
    surfaceVariant = Color(0xFF313238),
    onSurfaceVariant = Color(0xFFB2B3BA),
    outline = Color(0xFF50515A),
    error = Color(0xFFFF6B81),
)

// On a light background the accent is darkened so text in it stays readable.
private val Ivory = lightColorScheme(
    primary = Color(0xFFA21CC4),
    onPrimary = Color.White,
    secondary = Color(0xFF7B5C86),
    background = Color(0xFFFBF8F4),
    onBackground = Color(0xFF1D1A20),
    surface = Color(0xFFFFFFFF),
    onSurface = Color(0xFF1D1A20),
    surfaceVariant = Color(0xFFEFE8EF),
    onSurfaceVariant = Color(0xFF5A5260),
    outline = Color(0xFFCBC2CE),
    error = Color(0xFFC62839),
)

/**
 * Picks the colour scheme from preferences.theme; any value other than "graphite" or "ivory"
 * gives obsidian, the default.
 */
@Composable
fun SysanoTheme(preferences: AppPreferences, content: @Composable () -> Unit) {
    val colors = when (preferences.theme) {
        "graphite" -> Graphite
        "ivory" -> Ivory
        else -> Obsidian
    }
    MaterialTheme(colorScheme = colors) {
        // Text outside a Surface or Scaffold (the account gate) takes the scheme's content colour.
        CompositionLocalProvider(LocalContentColor provides colors.onBackground, content = content)
    }
}
