/*
 * Implements PrivatePackageApplier by passing the redeemed package and the progress callback
 * straight to MarketPackageInstaller.applyPrivate and returning its result unchanged.
 */
package com.sysano.loader.data.share

import com.sysano.loader.data.market.MarketApplyPhase
import com.sysano.loader.data.market.MarketApplyResult
import com.sysano.loader.data.market.MarketPackageInstaller
import com.sysano.loader.data.network.RedeemedPrivatePackage

class BridgePrivatePackageApplier(
    private val installer: MarketPackageInstaller,
) : PrivatePackageApplier {
    /**
     * Nothing here verifies or clears the payload, so callers must handle both.
     */
    override suspend fun apply(
        value: RedeemedPrivatePackage,
        progress: (MarketApplyPhase) -> Unit,
    ): MarketApplyResult = installer.applyPrivate(value, progress)
}
