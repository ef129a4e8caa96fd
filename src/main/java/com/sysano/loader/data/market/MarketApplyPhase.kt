/*
 * Names six market apply phases, declared from DOWNLOADING through CONFIRMING.
 */
package com.sysano.loader.data.market

enum class MarketApplyPhase {
    DOWNLOADING,
    VERIFYING,
    IMPORTING,
    PREFLIGHT,
    APPLYING,
    CONFIRMING,
}
