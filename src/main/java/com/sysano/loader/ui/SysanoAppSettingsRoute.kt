/*
 * Settings destination that hands the shared AppPreferences and AppViewModel directly to
 * SettingsScreen. It does not read the back-stack entry or the animation scope.
 */
package com.sysano.loader.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry

import com.sysano.loader.data.AppPreferences
import com.sysano.loader.ui.screens.SettingsScreen

@Composable
@Suppress("FunctionNaming")
fun AnimatedContentScope.SysanoAppSettingsRoute(
    preferences: AppPreferences,
    viewModel: AppViewModel,
    @Suppress("UnusedParameter") backStackEntry: NavBackStackEntry,
) {
    SettingsScreen(
        preferences = preferences,
        viewModel = viewModel,
    )
}
