package com.sysano.loader.ui

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Internal, so SysanoApp.kt can list the bottom bar destinations.
 */
internal data class MainDestination(
    val route: String,
    val labelRes: Int,
    val icon: ImageVector,
)
