/*
 * Pairs a share summary with its redeemed payload, keeping the payload internal to the module and
 * out of toString output.
 */
package com.sysano.loader.data.share

import com.sysano.loader.data.network.RedeemedPrivatePackage

class PreparedPrivatePackage internal constructor(
    val summary: PrivateShareSummary,
    internal val payload: RedeemedPrivatePackage,
) {
    fun clear() = payload.clear()

    override fun toString(): String = "PreparedPrivatePackage(summary=$summary, payload=<redacted>)"
}
