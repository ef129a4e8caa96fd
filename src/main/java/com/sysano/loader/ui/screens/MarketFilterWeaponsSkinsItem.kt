/*
 * Renders the weapons and skins filter block as two suggestion pickers that share one UI state and
 * one set of search, select and remove callbacks. Each picker tags those callbacks with its kind,
 * "weapon" or "skin", so the handler knows which list a query or choice belongs to. The picked
 * values come from draft.weaponIds and draft.skinIds.
 */
package com.sysano.loader.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.sysano.loader.R
import com.sysano.loader.data.market.MarketQuery
import com.sysano.loader.ui.MarketUiState

@Composable
fun LazyItemScope.MarketFilterWeaponsSkinsItem(
    draft: MarketQuery,
    state: MarketUiState,
    onSuggestionSearch: (kind: String, query: String) -> Unit,
    onSuggestionSelect: (kind: String, value: String) -> Unit,
    onSelectionRemove: (kind: String, value: String) -> Unit,
) {
    FilterSection(stringResource(R.string.market_weapons_skins)) {
        SuggestionPicker(
            kind = "weapon",
            label = stringResource(R.string.market_find_weapon),
            selected = draft.weaponIds,
            state = state,
            onQuery = onSuggestionSearch,
            onSelect = onSuggestionSelect,
            onRemove = onSelectionRemove,
        )
        // This picker uses the same callbacks as the one above; only its kind, label and selected
        // list differ.
        SuggestionPicker(
            kind = "skin",
            label = stringResource(R.string.market_find_skin),
            selected = draft.skinIds,
            state = state,
            onQuery = onSuggestionSearch,
            onSelect = onSuggestionSelect,
            onRemove = onSelectionRemove,
        )
    }
}
