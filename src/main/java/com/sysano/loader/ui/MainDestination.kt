package com.sysano.loader.ui

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Private, so only code in this file can use destinations.
 */
private data class MainDestination(
    val route: String,
    val labelRes: Int,
    val icon: ImageVector,
)
