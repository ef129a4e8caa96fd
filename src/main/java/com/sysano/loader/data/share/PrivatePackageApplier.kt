/*
 * Contract for installing a redeemed private package, reporting phases through the progress
 * callback and returning the installation result.
 */
package com.sysano.loader.data.share

import com.sysano.loader.data.market.MarketApplyPhase
import com.sysano.loader.data.market.MarketApplyResult
import com.sysano.loader.data.network.RedeemedPrivatePackage

interface PrivatePackageApplier {
    suspend fun apply(
        value: RedeemedPrivatePackage,
        progress: (MarketApplyPhase) -> Unit,
    ): MarketApplyResult
}
