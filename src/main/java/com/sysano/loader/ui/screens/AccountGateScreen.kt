/*
 * Renders the sign-in gate as one vertically scrolling column: a logo, heading texts, three
 * numbered steps, the sign-in controls and a browse button. AuthControls chooses what to show from
 * state.phase alone. Its callbacks only pass taps back up, and nothing here changes the phase. The
 * browse button is disabled while state.loading is true, so browsing can't start in the middle of
 * that work.
 */
package com.sysano.loader.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Send
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.sysano.loader.R
import com.sysano.loader.ui.AuthPhase
import com.sysano.loader.ui.AuthUiState
import com.sysano.loader.ui.components.ErrorBanner
import com.sysano.loader.ui.components.PremiumSurface
import com.sysano.loader.ui.components.PrimaryAction
import com.sysano.loader.ui.theme.magenta

/**
 * The whole UI while an account is required: Telegram sign-in, its progress, and a way to browse
 * without an account.
 */
@Composable
fun AccountGateScreen(
    state: AuthUiState,
    onLogin: () -> Unit,
    onRetry: () -> Unit,
    onCancel: () -> Unit,
    onBrowse: () -> Unit,
) {
    // verticalScroll comes before padding, so the 22dp and 28dp insets belong to the scrolled
    // content and scroll away with it instead of staying fixed at the edges.
    Column(
        Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 22.dp, vertical = 28.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp),
    ) {
        Image(painterResource(R.drawable.logo), stringResource(R.string.logo_content_description), Modifier.size(56.dp))
        Text(stringResource(R.string.account_gate_eyebrow), color = magenta, style = MaterialTheme.typography.labelLarge)
        Text(stringResource(R.string.account_gate_title), style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold)
        Text(stringResource(R.string.account_gate_body), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyLarge)
        PremiumSurface(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // Steps are numbered from their list position as index + 1, so the badges read 1,
                // 2, 3, and reordering the list renumbers them.
                listOf(
                    R.string.account_gate_step_telegram,
                    R.string.account_gate_step_channel,
                    R.string.account_gate_step_sync,
                ).forEachIndexed { index, step -> GateStep(index + 1, stringResource(step)) }
            }
        }
        AuthControls(state, onLogin, onRetry, onCancel)
        // Only state.loading gates this button, whatever the phase, so it stays enabled in EXPIRED
        // or ERROR unless loading is also true.
        TextButton(onBrowse, Modifier.fillMaxWidth(), enabled = !state.loading) { Text(stringResource(R.string.auth_browse_market)) }
    }
}

/**
 * Sign-in button, or the progress of a running sign-in with its cancel, or the way back after an
 * expired link or an error. Shared with the profile screen.
 */
@Composable
internal fun AuthControls(state: AuthUiState, onLogin: () -> Unit, onRetry: () -> Unit, onCancel: () -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // The three in-progress phases share one progress row and a cancel button. EXPIRED and
        // ERROR both lead to onRetry. IDLE and SUCCESS both show the sign-in button.
        when (state.phase) {
            AuthPhase.OPENING, AuthPhase.WAITING, AuthPhase.EXCHANGING -> {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    CircularProgressIndicator(Modifier.size(22.dp), color = magenta, strokeWidth = 2.dp)
                    Spacer(Modifier.width(12.dp))
                    // Only WAITING gets its own text; OPENING and EXCHANGING both show the
                    // connecting-profile text.
                    Text(
                        stringResource(if (state.phase == AuthPhase.WAITING) R.string.auth_waiting else R.string.auth_connecting_profile),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
                TextButton(onCancel) { Text(stringResource(R.string.auth_cancel)) }
            }
            AuthPhase.EXPIRED -> {
                Text(stringResource(R.string.auth_start_again), color = MaterialTheme.colorScheme.error)
                PrimaryAction(stringResource(R.string.auth_start_again_short), onRetry, Modifier.fillMaxWidth())
            }
            AuthPhase.ERROR -> {
                // The banner prefers state.error, then state.message, then an empty string, so it
                // is composed in this phase even when there is no text to show.
                ErrorBanner(state.error ?: state.message.orEmpty())
                PrimaryAction(stringResource(R.string.action_retry), onRetry, Modifier.fillMaxWidth())
            }
            // SUCCESS shows the same sign-in button as IDLE, so a screen that stays up after
            // success still offers onLogin.
            AuthPhase.IDLE, AuthPhase.SUCCESS -> PrimaryAction(
                stringResource(R.string.auth_login_telegram),
                onLogin,
                Modifier.fillMaxWidth(),
                icon = Icons.AutoMirrored.Rounded.Send,
            )
        }
    }
}

/**
 * Draws a 28dp magenta-tinted square holding the step number, then the step text beside it.
 */
@Composable
private fun GateStep(number: Int, text: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(
            Modifier.size(28.dp).background(magenta.copy(alpha = 0.14f), RoundedCornerShape(9.dp)),
            contentAlignment = Alignment.Center,
        ) { Text(number.toString(), color = magenta, fontWeight = FontWeight.Bold) }
        Spacer(Modifier.width(12.dp))
        Text(text, style = MaterialTheme.typography.bodyMedium)
    }
    // This Spacer is a separate child of the caller's Column. With that Column's spacedBy(12.dp),
    // the gap between steps becomes 12 + 2 + 12 = 26dp, and 14dp trails the last step.
    Spacer(Modifier.height(2.dp))
}
