/*
 * Holds one immutable snapshot of a private share's display state: its phase, its type, title,
 * description and tags, its apply progress and which actions are allowed.
 */
package com.sysano.loader.ui

import com.sysano.loader.data.market.MarketApplyPhase

data class PrivateShareUiState(
    val phase: PrivateSharePhase = PrivateSharePhase.HIDDEN,
    val type: String = "skin",
    val title: String = "",
    val description: String = "",
    val tags: List<String> = emptyList(),
    val applyPhase: MarketApplyPhase? = null,
    val canApply: Boolean = false,
    val canRetry: Boolean = false,
    val error: String? = null,
) {
    /**
     * Derived from the phase alone, so every phase except HIDDEN makes the share visible,
     * including ERROR.
     */
    val visible: Boolean get() = phase != PrivateSharePhase.HIDDEN
}
