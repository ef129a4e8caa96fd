package com.sysano.loader.data.market

/**
 * What an apply installed; optionalMediaSkipped tells that a theme went in without its images.
 */
data class MarketApplyResult(
    val packageId: String,
    val kind: String,
    val optionalMediaSkipped: Boolean,
)
