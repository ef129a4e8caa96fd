/*
 * Holds one Android beta release after checks: manifest and signing-key identifiers, versions, the
 * product release and its entitlement.
 */
package com.sysano.loader.data.release

import com.sysano.loader.data.network.ClosedBetaProductReleaseV1
import com.sysano.loader.data.network.EntitledReleaseAssetV1

data class VerifiedBetaAndroidRelease(
    val manifestId: String,
    val version: String,
    val minimumClientVersion: String,
    val signingKeyId: String,
    val asset: ClosedBetaProductReleaseV1,
    val entitlement: EntitledReleaseAssetV1,
)
