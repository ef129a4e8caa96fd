/*
 * Groups a release's schema version, version strings, signing key ID and asset into one immutable
 * value.
 */
package com.sysano.loader.data.release

import com.sysano.loader.data.network.ReleaseAsset

data class VerifiedAndroidRelease(
    val schemaVersion: Int,
    val version: String,
    val minimumClientVersion: String,
    val signingKeyId: String,
    val asset: ReleaseAsset,
)
