/*
 * Renders the menu layout filter as a choice row of three options, with draft.layouts as the
 * current selection and onLayout as the change callback.
 */
package com.sysano.loader.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.sysano.loader.R
import com.sysano.loader.data.market.MarketQuery

@Composable
fun LazyItemScope.MarketFilterLayoutItem(
    draft: MarketQuery,
    onLayout: (layout: String) -> Unit,
) {
    FilterSection(stringResource(R.string.market_menu_layout)) {
        // Each option is a key-label pair, so a stable key such as "compact" stays separate from
        // its translated display label.
        FilterChoiceRow(
            options = listOf(
                "top" to stringResource(R.string.market_layout_top),
                "left" to stringResource(R.string.market_layout_left),
                "compact" to stringResource(R.string.market_layout_compact),
            ),
            selected = draft.layouts,
            onSelect = onLayout,
        )
    }
}
