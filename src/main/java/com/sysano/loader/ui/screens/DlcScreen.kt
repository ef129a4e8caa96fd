/*
 * Shows the launch screen for a LaunchSnapshot: a cropped preview image with a status line, and a
 * card with a title, an error or status text, the last milestone, a progress bar and one main
 * button. State comes in only through the snapshot, and user actions go out only through onStart,
 * onStop and the clipboard. Start and Retry both go through requestStart, which on Android 13 and
 * later first asks for the notification permission and then calls onStart whatever the user chose.
 * launchDiagnosticSummary turns a diagnostic code into a localized explanation, falling back to a
 * generic failure text.
 */
package com.sysano.loader.ui.screens

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.content.pm.PackageManager
import android.os.Build
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.Stop
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.sysano.loader.R
import com.sysano.loader.launch.LaunchSnapshot
import com.sysano.loader.launch.LaunchStage
import com.sysano.loader.ui.components.PremiumSurface
import com.sysano.loader.ui.components.PrimaryAction
import com.sysano.loader.ui.theme.magenta

/**
 * Stateless apart from the remembered launcher and scroll state; every label, color and button
 * choice is recomputed from the snapshot on each recomposition.
 */
@Composable
fun DlcScreen(
    state: LaunchSnapshot,
    onStart: () -> Unit,
    onStop: () -> Unit
) {
    // One Context is reused for the permission check, the clipboard service and the toast.
    val context = LocalContext.current
    // Copied into a local val so the later null check can smart-cast it to non-null.
    val diagnostic = state.diagnostic
    // The result callback ignores the granted flag, so denying the notification permission still
    // calls onStart.
    val notificationPermission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) {
        onStart()
    }
    // Before API 33 (TIRAMISU), POST_NOTIFICATIONS is not a runtime permission, so the check
    // short-circuits and onStart runs at once; on newer systems it also runs at once if the
    // permission is already granted.
    val requestStart = {
        val needsNotification = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.POST_NOTIFICATIONS
            ) != PackageManager.PERMISSION_GRANTED
        if (needsNotification) {
            notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        } else {
            onStart()
        }
    }
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 18.dp, vertical = 14.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp)
    ) {
        Text("SysaNo", style = MaterialTheme.typography.headlineLarge)
        Box(
            Modifier
                .fillMaxWidth()
                .aspectRatio(1.35f)
                .clip(RoundedCornerShape(28.dp))
        ) {
            // ContentScale.Crop fills the 1.35:1 rounded box without letterboxing, trimming
            // whatever overflows.
            Image(
                painterResource(R.drawable.preveu),
                stringResource(R.string.dlc_preview_description),
                Modifier.fillMaxSize()
                ,
                contentScale = ContentScale.Crop
            )
            // The gradient runs from transparent at the top to nearly opaque dark at the bottom,
            // so the white text anchored there stays readable over any part of the image.
            Box(
                Modifier
                    .fillMaxSize()
                    .background(
                        Brush.verticalGradient(
                            listOf(Color.Transparent, Color(0x18000000), Color(0xDF09090C))
                        )
                    )
            )
            Column(
                Modifier
                    .align(Alignment.BottomStart)
                    .padding(22.dp)
            ) {
                // Order sets the priority: a running snapshot shows the already-running text even
                // when its stage is ERROR, and only non-running snapshots can show the retry text.
                val status = when {
                    state.running -> stringResource(R.string.dlc_already_running)
                    state.stage == LaunchStage.ERROR -> stringResource(R.string.dlc_retry_needed)
                    else -> stringResource(R.string.dlc_ready_to_launch)
                }
                Text(
                    status,
                    color = Color(0xFFE9E4EB),
                    style = MaterialTheme.typography.labelLarge
                )
                Spacer(Modifier.height(4.dp))
                Text(
                    "SysaNo",
                    color = Color.White,
                    style = MaterialTheme.typography.displaySmall
                )
            }
        }
        PremiumSurface(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The badge uses the same color as the icon, but at 13% alpha, so an error
                    // turns both the tile and the icon to the theme's error color.
                    Box(
                        Modifier
                            .size(42.dp)
                            .background(
                                (if (state.stage == LaunchStage.ERROR)
                                    MaterialTheme.colorScheme.error else magenta
                                ).copy(alpha = 0.13f),
                                RoundedCornerShape(14.dp)
                            ),
                        contentAlignment = Alignment.Center
                    ) {
                        // The icon reflects the running flag only, while its tint reflects the
                        // ERROR stage only, so the two can change on their own.
                        Icon(
                            if (state.running) Icons.Rounded.CheckCircle else Icons.Rounded.PlayArrow,
                            null,
                            tint = if (state.stage == LaunchStage.ERROR)
                                MaterialTheme.colorScheme.error else magenta
                        )
                    }
                    Column(Modifier.weight(1f).padding(start = 13.dp)) {
                        // Same priority as the status line, plus IDLE; every other stage,
                        // including READY, falls through to the launching title.
                        val title = when {
                            state.running -> stringResource(R.string.dlc_active)
                            state.stage == LaunchStage.ERROR -> stringResource(R.string.dlc_launch_failed)
                            state.stage == LaunchStage.IDLE -> stringResource(R.string.dlc_can_launch)
                            else -> stringResource(R.string.dlc_launching)
                        }
                        Text(title, style = MaterialTheme.typography.titleMedium)
                        // A diagnostic takes precedence: when present, state.message is not shown
                        // at all, even if it is non-blank.
                        if (diagnostic != null) {
                            Spacer(Modifier.height(3.dp))
                            // The raw code is shown as-is, so it still appears when
                            // launchDiagnosticSummary falls back to the generic text.
                            Text(
                                diagnostic.code,
                                color = MaterialTheme.colorScheme.error,
                                style = MaterialTheme.typography.labelMedium
                            )
                            // The summary gets up to three lines, against two for the plain
                            // message below.
                            Text(
                                launchDiagnosticSummary(diagnostic.code),
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodyMedium,
                                maxLines = 3,
                                overflow = TextOverflow.Ellipsis
                            )
                        } else if (state.message.isNotBlank()) {
                            // Shown only when there is no diagnostic and the message has
                            // non-whitespace content; it is colored as an error only in the ERROR
                            // stage.
                            Text(
                                state.message,
                                color = if (state.stage == LaunchStage.ERROR)
                                    MaterialTheme.colorScheme.error
                                else MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodyMedium,
                                maxLines = 2,
                                overflow = TextOverflow.Ellipsis
                            )
                        }
                    }
                }
                // Appears only when a diagnostic exists and has a milestone. The 55dp start
                // padding equals the 42dp badge plus the title column's 13dp padding, so this text
                // lines up under the title.
                diagnostic?.lastMilestone?.let { last ->
                    Column(
                        Modifier
                            .fillMaxWidth()
                            .padding(start = 55.dp),
                        verticalArrangement = Arrangement.spacedBy(2.dp)
                    ) {
                        Text(
                            stringResource(R.string.dlc_last_technical_stage),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.labelSmall
                        )
                        Text(
                            last,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                }
                // The bar is hidden in IDLE and READY but shown in ERROR, tinted with the error
                // color. Progress is passed as a lambda, so the indicator reads it when it draws.
                if (state.stage !in setOf(LaunchStage.IDLE, LaunchStage.READY)) {
                    LinearProgressIndicator(
                        { state.progress }, Modifier
                            .fillMaxWidth()
                            .height(7.dp)
                            .clip(RoundedCornerShape(7.dp)),
                        if (state.stage == LaunchStage.ERROR) MaterialTheme.colorScheme.error else magenta,
                        MaterialTheme.colorScheme.surfaceVariant
                    )
                }
                // If either flag is set, the button stops the launch; otherwise it starts one,
                // labeled Retry in ERROR and Launch otherwise. For example, canStop false with
                // running true still shows Stop.
                val showStop = state.canStop || state.running
                PrimaryAction(
                    if (!showStop) stringResource(
                        if (state.stage == LaunchStage.ERROR) R.string.action_retry
                        else R.string.action_launch
                    ) else stringResource(R.string.action_stop),
                    if (!showStop) requestStart else onStop,
                    Modifier.fillMaxWidth(),
                    icon = if (!showStop) Icons.Rounded.PlayArrow else Icons.Rounded.Stop
                )
                // Hidden while the trace is blank. If the clipboard service is unavailable, the
                // safe call skips the copy, but the confirmation toast is still shown.
                if (state.supportTrace.isNotBlank()) {
                    OutlinedButton(
                        onClick = {
                            val clipboard =
                                context.getSystemService(ClipboardManager::class.java)
                            clipboard?.setPrimaryClip(
                                ClipData.newPlainText(
                                    "SysaNo Android support trace",
                                    state.supportTrace
                                )
                            )
                            Toast.makeText(
                                context,
                                R.string.dlc_trace_copied,
                                Toast.LENGTH_SHORT
                            ).show()
                        },
                        Modifier
                            .fillMaxWidth()
                            .height(48.dp),
                        shape = RoundedCornerShape(16.dp)
                    ) {
                        Text(stringResource(R.string.action_copy_support_trace))
                    }
                }
            }
        }
        // Adds to the column's 18dp spacing, giving extra room below the card at the end of the
        // scroll.
        Spacer(Modifier.height(8.dp))
    }
}

/**
 * Composable because stringResource reads the current resources. Any code outside the listed exact
 * strings, including differently cased ones, maps to launch_unknown_failure.
 */
@Composable
private fun launchDiagnosticSummary(code: String): String {
    val value = when (code) {
        "WC-A-1009" -> R.string.dlc_error_release_verification
        "WC-A-1010" -> R.string.dlc_error_copy_mismatch
        "WC-A-1012" -> R.string.dlc_error_process_exited
        "WC-A-1013" -> R.string.dlc_error_bridge_timeout
        "WC-A-1014" -> R.string.dlc_error_surface_timeout
        "WC-A-1015" -> R.string.dlc_error_previous_process_cleanup
        "WC-A-1016" -> R.string.dlc_error_launch_step_timeout
        else -> R.string.launch_unknown_failure
    }
    return stringResource(value)
}
