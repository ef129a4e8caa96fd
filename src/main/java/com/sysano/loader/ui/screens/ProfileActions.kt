/*
 * Groups the profile screen's callbacks into one value: the login flow, profile edits, logout,
 * publishing, finding people, and listing actions.
 */
package com.sysano.loader.ui.screens

import com.sysano.loader.data.network.MarketListing
import com.sysano.loader.data.network.ProfilePrivacyUpdate

/**
 * Edit callbacks receive the new value, and listing callbacks receive the MarketListing they act
 * on.
 */
data class ProfileActions(
    val login: () -> Unit,
    val retryLogin: () -> Unit,
    val cancelLogin: () -> Unit,
    val refresh: () -> Unit,
    val saveBio: (String) -> Unit,
    val savePrivacy: (ProfilePrivacyUpdate) -> Unit,
    val logout: () -> Unit,
    val publish: () -> Unit,
    val findPeople: () -> Unit,
    val openListing: (MarketListing) -> Unit,
    val shareListing: (MarketListing) -> Unit,
)
