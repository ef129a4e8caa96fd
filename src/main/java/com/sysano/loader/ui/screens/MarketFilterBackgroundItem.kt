/*
 * Renders the background filter block as a single presence choice bound to draft.background.
 */
package com.sysano.loader.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.sysano.loader.R
import com.sysano.loader.data.market.MarketQuery

@Composable
fun LazyItemScope.MarketFilterBackgroundItem(
    draft: MarketQuery,
    onBackground: (presence: String) -> Unit,
) {
    FilterSection(stringResource(R.string.market_background)) {
        // The forwarding lambda is remembered per onBackground, so PresenceChoices receives the
        // same instance across recompositions until the callback itself changes.
        PresenceChoices(
            selected = draft.background,
            onSelect = remember(onBackground) { { onBackground(it) } },
        )
    }
}
