/*
 * Renders the additions filter block as four presence rows: stickers, charms, shields and
 * StatTrack. Each row reads its current value from the draft query and reports changes through the
 * shared onPresence callback.
 */
package com.sysano.loader.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.sysano.loader.R
import com.sysano.loader.data.market.MarketQuery

@Composable
fun LazyItemScope.MarketFilterAdditionsItem(
    draft: MarketQuery,
    onPresence: (presence: String, field: String) -> Unit,
) {
    FilterSection(stringResource(R.string.market_additions)) {
        // Each row passes its own field key with the chosen presence, so one callback can tell the
        // four rows apart.
        PresenceRow(stringResource(R.string.market_stickers), "stickers", draft.stickers, onPresence)
        PresenceRow(stringResource(R.string.market_charms), "charms", draft.charms, onPresence)
        PresenceRow(stringResource(R.string.market_shields), "shields", draft.shields, onPresence)
        PresenceRow("StatTrack", "statTrack", draft.statTrack, onPresence)
    }
}
