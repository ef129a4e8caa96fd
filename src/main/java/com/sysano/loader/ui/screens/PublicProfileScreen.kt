package com.sysano.loader.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.sysano.loader.R
import com.sysano.loader.data.network.MarketListing
import com.sysano.loader.ui.ProfilesUiState
import com.sysano.loader.ui.components.EmptyState
import com.sysano.loader.ui.components.ErrorBanner
import com.sysano.loader.ui.components.LoadingRow
import com.sysano.loader.ui.components.PremiumSurface

/** The selected author's profile and public publications; back closes it. */
@Composable
fun PublicProfileScreen(
    state: ProfilesUiState,
    onOpenListing: (MarketListing) -> Unit,
    onBack: () -> Unit,
) {
    BackHandler(onBack = onBack)
    val profile = state.selected
    if (profile == null) {
        if (state.loading) LoadingRow()
        else EmptyState(stringResource(R.string.profiles_author_unavailable), state.error ?: stringResource(R.string.profiles_open_failed), fill = true)
        return
    }
    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 16.dp, top = 12.dp, end = 16.dp, bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item { PremiumSurface(Modifier.fillMaxWidth()) { PublicProfileContent(profile) } }
        state.error?.let { item { ErrorBanner(it) } }
        item { Text(stringResource(R.string.profile_publications), style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold) }
        when {
            state.loading -> item { LoadingRow() }
            !profile.privacy.showPublishedListings || state.selectedListings.isEmpty() -> item {
                EmptyState(stringResource(R.string.profiles_no_publications), stringResource(R.string.profiles_no_publications_body))
            }
            else -> items(state.selectedListings, key = MarketListing::id) { listing -> MarketListingCard(listing) { onOpenListing(listing) } }
        }
    }
}
